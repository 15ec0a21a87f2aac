package com.evvania.katalon.integration.testcloud.model;

import com.evvania.katalon.api.model.JwtTokenInfo;

import java.util.Date;

/**
 * The payload of a cloud device service token: the user's email and the expiry (seconds since the epoch).
 */
public class UserInfo extends JwtTokenInfo {

    public String getUsername() {
        return email;
    }

    public Date getTokenExpirationDate() {
        return new Date(exp * 1000L);
    }
}
