package com.evvania.katalon.integration.testcloud.model;

import java.util.Date;

/**
 * The payload of a cloud device service token: the user's email and the expiry (seconds since the epoch).
 */
public class UserInfo {

    private String email;

    private long exp;

    public String getUsername() {
        return email;
    }

    public Date getTokenExpirationDate() {
        return new Date(exp * 1000L);
    }
}
