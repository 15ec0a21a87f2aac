/*
 * Carries four values that are fixed at construction and returned unchanged. Wrapper types are
 * used so that each value can also be null, next to true, false or a number.
 */
package com.evvania.katalon.testops.core.model;

/**
 * What a caller sets for the test-management session instead of the project's setting; null leaves the setting.
 */
public class TestOpsLoadOptions {

    /**
     * Three states: true, false, or null for no override.
     */
    private final Boolean overrideTestOpsEnabled;

    private final Boolean overrideAuthentication;

    private final String serverUrl;

    /**
     * A Long, so null and any id can both be passed.
     */
    private final Long projectId;

    public TestOpsLoadOptions(Boolean overrideTestOpsEnabled, Boolean overrideAuthentication, String serverUrl,
            Long projectId) {
        this.overrideTestOpsEnabled = overrideTestOpsEnabled;
        this.overrideAuthentication = overrideAuthentication;
        this.serverUrl = serverUrl;
        this.projectId = projectId;
    }

    public Boolean getOverrideTestOpsEnabled() {
        return overrideTestOpsEnabled;
    }

    public Boolean getOverrideAuthentication() {
        return overrideAuthentication;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public Long getProjectId() {
        return projectId;
    }
}
