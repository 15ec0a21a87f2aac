package com.evvania.katalon.ai.core.model.config;

/**
 * The user's choice whether AI tags new test artifacts, where the organization's policy leaves it to the user.
 */
public class AiAutoTagConfig {

    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
