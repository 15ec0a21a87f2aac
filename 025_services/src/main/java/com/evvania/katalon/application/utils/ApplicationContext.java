package com.evvania.katalon.application.utils;

import com.evvania.katalon.session.core.model.Organization;

import java.util.Date;

/**
 * Who is signed in, as the rest of the application sees it.
 */
public class ApplicationContext {

    private static final ApplicationContext INSTANCE = new ApplicationContext();

    private String userId;

    private String userFirstName;

    private Organization organization;

    private Date expirationTrial;

    public static ApplicationContext getInstance() {
        return INSTANCE;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserFirstName() {
        return userFirstName;
    }

    public void setUserFirstName(String userFirstName) {
        this.userFirstName = userFirstName;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public Date getExpirationTrial() {
        return expirationTrial;
    }

    public void setExpirationTrial(Date expirationTrial) {
        this.expirationTrial = expirationTrial;
    }
}
