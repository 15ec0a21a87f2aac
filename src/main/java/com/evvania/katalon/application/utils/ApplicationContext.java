package com.evvania.katalon.application.utils;

import com.evvania.katalon.session.core.model.Organization;

import java.util.Date;

/**
 * Who is signed in, as the rest of the application sees it.
 */
public class ApplicationContext {

    public static final String ENABLE_AI_PROPERTY = "enableAI";

    private static final ApplicationContext INSTANCE = new ApplicationContext();

    private String userId;

    private String userFirstName;

    private Organization organization;

    private Date expirationTrial;

    private String password;

    public static ApplicationContext getInstance() {
        return INSTANCE;
    }

    /**
     * The signed-in user's email.
     */
    public String getUsername() {
        return userId;
    }

    /**
     * The password the user signed in with; null when the user signed in otherwise.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserFirstName(String userFirstName) {
        this.userFirstName = userFirstName;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public void setExpirationTrial(Date expirationTrial) {
        this.expirationTrial = expirationTrial;
    }

    /**
     * Whether the AI features are on: unless the application's property "enableAI" turns them off.
     */
    public boolean getEnableAI() {
        return !"false".equalsIgnoreCase(ApplicationInfo.getAppProperty(ENABLE_AI_PROPERTY));
    }
}
