package com.evvania.katalon.api.model;

/**
 * An OAuth token endpoint's answer; the field names are the JSON names.
 */
public class TokenInfo {

    private String access_token;

    private String refresh_token;

    public String getAccess_token() {
        return access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }
}
