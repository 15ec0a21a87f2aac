/*
 * Lists organization roles with their string values; USER is the only one.
 */
package com.evvania.katalon.session.core.model;

public enum UserOrganizationRole {
    USER("USER");

    private final String value;

    UserOrganizationRole(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
