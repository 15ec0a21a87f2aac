/*
 * Holds three organization settings: the onboarding flag, the AI configuration policy and the
 * administration-managed settings. Only the onboarding flag has a setter.
 */
package com.evvania.katalon.session.core.model;

/**
 * An organization's settings on the test-management server.
 */
public class OrganizationSetting {

    private Boolean ksOnboardingEnabled;

    private AiConfigPolicy aiConfigPolicy;

    private AdministrationManagedKsSetting administrationManagedKsSetting;

    /**
     * Returns the boxed value, so the result is null when the flag was never set, and callers must
     * handle that.
     */
    public Boolean isKsOnboardingEnabled() {
        return ksOnboardingEnabled;
    }

    public void setKsOnboardingEnabled(Boolean ksOnboardingEnabled) {
        this.ksOnboardingEnabled = ksOnboardingEnabled;
    }

    public AiConfigPolicy getAiConfigPolicy() {
        return aiConfigPolicy;
    }

    public AdministrationManagedKsSetting getAdministrationManagedKsSetting() {
        return administrationManagedKsSetting;
    }
}
