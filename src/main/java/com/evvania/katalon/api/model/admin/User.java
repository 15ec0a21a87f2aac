package com.evvania.katalon.api.model.admin;

/**
 * The signed-in user as the admin server describes it.
 */
public class User {

    private Configuration configs;

    public Configuration getConfigs() {
        return configs;
    }
}
