package com.evvania.katalon.session.core.model;

/**
 * Studio settings the organization's administrators manage; null values are left to the studio.
 */
public class AdministrationManagedKsSetting {

    private Boolean allowSaChatTracking;

    public Boolean isAllowSaChatTracking() {
        return allowSaChatTracking;
    }

    public void setAllowSaChatTracking(Boolean allowSaChatTracking) {
        this.allowSaChatTracking = allowSaChatTracking;
    }
}
