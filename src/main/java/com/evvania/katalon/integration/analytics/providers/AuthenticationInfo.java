/*
 * Holds the server URL, email and password that the downloader passes to the test-management
 * manager when it signs in; each value is set once in the constructor and never changes.
 */
package com.evvania.katalon.integration.analytics.providers;

/**
 * Who signs in to the test-management server, and where.
 */
public class AuthenticationInfo {

    private final String serverUrl;

    private final String email;

    private final String password;

    public AuthenticationInfo(String serverUrl, String email, String password) {
        this.serverUrl = serverUrl;
        this.email = email;
        this.password = password;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }
}
