package com.evvania.katalon.session.core.model;

/**
 * The claims of an admin JWT: its expiry and the katOne JWT issued with it.
 */
public class AdminJwtToken {

    private Long exp;

    private String katOneJwt;

    /**
     * Null when the text is not a JWT with a JSON payload.
     */
    public static AdminJwtToken parseToken(String jwt) {
        return KatOneJwtToken.parseClaims(jwt, AdminJwtToken.class);
    }

    public Long getExp() {
        return exp;
    }

    public String getKatOneJwt() {
        return katOneJwt;
    }
}
