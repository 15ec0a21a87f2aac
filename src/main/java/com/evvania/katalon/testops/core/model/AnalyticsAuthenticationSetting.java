/*
 * Holds the values one sign-in is made from. The email, password and organization are fixed at
 * construction. Only the server URL can be replaced afterwards, so the same credentials can be
 * pointed at another server without building a new setting.
 */
package com.evvania.katalon.testops.core.model;

import com.evvania.katalon.session.core.model.Organization;

/**
 * How a project signs in to the test-management server: the server, the user and the organization.
 */
public class AnalyticsAuthenticationSetting {

    private String serverUrl;

    private final String email;

    private final String password;

    private final Organization organization;

    /**
     * Every argument is stored as given; none is checked for null here.
     */
    public AnalyticsAuthenticationSetting(String serverUrl, String email, String password, Organization organization) {
        this.serverUrl = serverUrl;
        this.email = email;
        this.password = password;
        this.organization = organization;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public Organization getOrganization() {
        return organization;
    }
}
