package com.evvania.katalon.testops.core.model;

/**
 * What a request to the test-management server is made with: the server, the session whose token signs it, and the
 * integration it is made for.
 */
public class TestOpsRequestOptions {

    private String serverUrl;

    private TestOpsSession session;

    private AnalyticsIntegrationSetting integratedSetting;

    public static Builder builder() {
        return new Builder();
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public TestOpsSession getSession() {
        return session;
    }

    public static class Builder {

        private final TestOpsRequestOptions options = new TestOpsRequestOptions();

        public Builder serverUrl(String serverUrl) {
            options.serverUrl = serverUrl;
            return this;
        }

        public Builder session(TestOpsSession session) {
            options.session = session;
            return this;
        }

        public Builder integratedSetting(AnalyticsIntegrationSetting integratedSetting) {
            options.integratedSetting = integratedSetting;
            return this;
        }

        public TestOpsRequestOptions build() {
            return options;
        }
    }
}
