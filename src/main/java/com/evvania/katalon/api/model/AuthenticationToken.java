/*
 * Holds an access token and a refresh token for one server, plus optional creation and expiry
 * times. The constructor and updateTokens set the tokens and server together, while the times come
 * only from setters or assignTokens. Emptiness and availability depend only on the access token,
 * and parseToken turns either token's JWT payload into a type the caller chooses, using Gson.
 */
package com.evvania.katalon.api.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evvania.katalon.core.util.ObjectUtil;

import java.util.Base64;

import org.apache.commons.lang3.StringUtils;

public class AuthenticationToken extends AuthenticationInfo {

    private String accessToken;

    private String refreshToken;
    
    private String server;
    
    private Long creationTime;
    
    private Long accessTokenExpirationTime;
    
    private Long refreshTokenExpirationTime;

    public Long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Long creationTime) {
        this.creationTime = creationTime;
    }

    public Long getAccessTokenExpirationTime() {
        return accessTokenExpirationTime;
    }

    public void setAccessTokenExpirationTime(Long accessTokenExpirationTime) {
        this.accessTokenExpirationTime = accessTokenExpirationTime;
    }

    public Long getRefreshTokenExpirationTime() {
        return refreshTokenExpirationTime;
    }

    public void setRefreshTokenExpirationTime(Long refreshTokenExpirationTime) {
        this.refreshTokenExpirationTime = refreshTokenExpirationTime;
    }

    public AuthenticationToken() {
    }

    /**
     * The three time fields stay null; callers must set them separately.
     */
    public AuthenticationToken(String accessToken, String refreshToken, String server) {
        updateTokens(accessToken, refreshToken, server);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
    
    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    /**
     * Null-safe comparison: two null servers count as the same, but a null and a non-null do not.
     */
    public boolean isSameServer(String server) {
        return StringUtils.equals(this.server, server);
    }

    /**
     * Null and whitespace-only text both count as empty; the refresh token is not checked.
     */
    public boolean isEmpty() {
        return StringUtils.isBlank(accessToken);
    }

    public boolean isNotEmpty() {
        return StringUtils.isNotBlank(accessToken);
    }

    /**
     * A non-blank token issued for a different server counts as unavailable.
     */
    public boolean isAvailable(String server) {
        if (isNotEmpty() && isSameServer(server)) {
            return true;
        }
        return false;
    }

    /**
     * The server is kept, so after clear the object still reports its old server, but isAvailable
     * returns false.
     */
    public void clear() {
        accessToken = null;
        refreshToken = null;
        accessTokenExpirationTime = null;
        refreshTokenExpirationTime = null;
        creationTime = null;
    }
    
    /**
     * The time fields are left as they were, so old expiry values can sit next to new tokens until
     * they are set again.
     */
    public void updateTokens(String accessToken, String refreshToken, String server) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.server = server;
    }

    public <T> T parseAccessToken(Class<T> type) {
        return parseToken(this.accessToken, type);
    }

    public <T> T parseRefreshToken(Class<T> type) {
        return parseToken(this.refreshToken, type);
    }

    // Decodes the JWT payload (second dot-separated part) into the given type
    public <T> T parseToken(String token, Class<T> type) {
        // The token must be non-null and contain a dot: for "a.b.c", chunk[1] is "b", while a
        // token without a dot makes the index go out of range.
        String[] chunk = token.split("\\.");

        Base64.Decoder decoder = Base64.getUrlDecoder();
        // Uses the URL-safe alphabet because JWT parts use '-' and '_'; the decoded bytes become
        // text in the platform default charset.
        String payload = new String(decoder.decode(chunk[1]));

        Gson gson = new GsonBuilder().create();
        return gson.fromJson(payload, type);
    }

    @Override
    public AuthenticationToken clone() {
        return (AuthenticationToken) ObjectUtil.clone(this);
    }

    public void assign(AuthenticationToken token) {
        this.assignTokens(token);
        this.server = token.server;
    }
    
    /**
     * Copies both tokens and all three times but keeps this object's server, unlike assign.
     */
    public void assignTokens(AuthenticationToken token) {
        this.accessToken = token.accessToken;
        this.refreshToken = token.refreshToken;
        this.creationTime = token.creationTime;
        this.accessTokenExpirationTime = token.accessTokenExpirationTime;
        this.refreshTokenExpirationTime = token.refreshTokenExpirationTime;
    }
}
