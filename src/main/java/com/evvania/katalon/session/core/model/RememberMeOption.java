package com.evvania.katalon.session.core.model;

/**
 * Whether the user chose to stay signed in with a stored API key.
 */
public enum RememberMeOption {
    UNSET, ENABLED, DISABLED;

    public static boolean isExplicitlyEnabled(RememberMeOption option) {
        return option == ENABLED;
    }
}
