package com.evvania.katalon.testops.core.model;

/**
 * A project's test-management setting: how it signs in (null: with the signed-in user) and the project its runs go
 * to (null: none).
 */
public class AnalyticsSetting {

    private final AnalyticsAuthenticationSetting authentication;

    private final AnalyticsIntegrationSetting integration;

    public AnalyticsSetting(AnalyticsAuthenticationSetting authentication, AnalyticsIntegrationSetting integration) {
        this.authentication = authentication;
        this.integration = integration;
    }

    public AnalyticsAuthenticationSetting getAuthentication() {
        return authentication;
    }

    public AnalyticsIntegrationSetting getIntegration() {
        return integration;
    }
}
