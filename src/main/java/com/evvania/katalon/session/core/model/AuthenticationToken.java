/*
 * Holds an access token and a refresh token, fixed once built. The no-argument constructor leaves
 * both null.
 */
package com.evvania.katalon.session.core.model;

public class AuthenticationToken {

    private String accessToken;

    private String refreshToken;

    public AuthenticationToken() {
    }

    public AuthenticationToken(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
