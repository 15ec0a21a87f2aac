package com.evvania.katalon.api.model;

/**
 * The claims of an admin access token that carry the katOne tokens issued with it.
 */
public class AdminTokenInfo {

    private String katOneJwt;

    private String katOneRefreshJwt;

    public String getKatOneJwt() {
        return katOneJwt;
    }

    public String getKatOneRefreshJwt() {
        return katOneRefreshJwt;
    }
}
