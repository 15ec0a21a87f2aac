/*
 * Pairs an admin token with a second token named katOneToken, and either may be null. Emptiness
 * depends only on the admin token, while expiry is judged from the exp claim of one chosen JWT.
 */
package com.evvania.katalon.api.model;

import java.time.Instant;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class CombinedAuthenticationToken extends AuthenticationInfo {

    private AuthenticationToken adminToken;

    private AuthenticationToken katOneToken;

    public CombinedAuthenticationToken(AuthenticationToken adminToken, AuthenticationToken katOneToken) {
        this.adminToken = adminToken;
        this.katOneToken = katOneToken;
    }

    public AuthenticationToken getAdminToken() {
        return adminToken;
    }

    public void setAdminToken(AuthenticationToken adminToken) {
        this.adminToken = adminToken;
    }

    public AuthenticationToken getKatOneToken() {
        return katOneToken;
    }

    public void setKatOneToken(AuthenticationToken katOneToken) {
        this.katOneToken = katOneToken;
    }

    public boolean isNotEmpty() {
        return isAdminNotEmpty();
    }

    public boolean isAdminNotEmpty() {
        return isNotEmpty(this.adminToken);
    }

    public boolean isKatOneNotEmpty() {
        return isNotEmpty(this.katOneToken);
    }

    private boolean isNotEmpty(AuthenticationToken token) {
        if (token != null && token.isNotEmpty()) {
            return true;
        }
        return false;
    }

    public boolean isTokenExpired() {
        JwtTokenInfo tokenInfoToCheckExpiration = null;
        // Prefers the katOne refresh token when that token has both a non-blank access token and a
        // non-blank refresh token. Otherwise it uses the admin access token, and if neither
        // applies the method returns false.
        if (isKatOneNotEmpty() && StringUtils.isNotBlank(this.katOneToken.getRefreshToken())) {
            tokenInfoToCheckExpiration = this.katOneToken.parseRefreshToken(JwtTokenInfo.class);
        } else if (isAdminNotEmpty()) {
            tokenInfoToCheckExpiration = this.adminToken.parseAccessToken(JwtTokenInfo.class);
        }
        if (Objects.nonNull(tokenInfoToCheckExpiration)) {
            Long expiredOn = tokenInfoToCheckExpiration.exp;
            // exp is in epoch seconds and the check is strict: with exp 1000, a current time of
            // 1000 is still valid and 1001 is expired. A missing exp counts as not expired.
            if (Objects.nonNull(expiredOn) && Instant.now().getEpochSecond() > expiredOn) {
                return true;
            }
            return false;
        }
        return false;
    }
}
