/*
 * Builds TestCloud endpoint URLs by pairing the server base URL with fixed path constants. Each
 * getter calls getBaseUrl, which asks the ServerUrlsDiscovery singleton on every call, and passes
 * that base with its path to the inherited getApiURI.
 */
package com.evvania.katalon.api.provider;

import com.evvania.katalon.api.ServerUrlsDiscovery;

public class TestCloudProvider extends BaseProvider {
    /**
     * Device, app and session-type paths share the /ees prefix; the other paths go straight under
     * the base URL.
     */
    private static final String TESTCLOUD_MOBILE_DEVICES_PATH = "/ees/devices";
    private static final String TESTCLOUD_APPS_PATH = "/ees/apps";
    private static final String TESTCLOUD_REMOTE_SERVER_PATH = "/hub";
    private static final String TESTCLOUD_SESSION_TYPES_PATH = "/ees/test-session-types";
    private static final String TESTCLOUD_ENVIRONMENTS_PATH = "/test-cloud-environments";
    private static final String TESTCLOUD_CONFIGURATIONS_PATH = "/configurations";
    private static final String TESTCLOUD_TUNNELS_METADATA_PATH = "/tunnel-metadata";
    /**
     * This is the only path here with a version segment.
     */
    private static final String TESTCLOUD_ORGANIZATION_USAGE_PATH = "/v1/testcloud-usage/latest";

    @Override
    public String getBaseUrl() {
        // Nothing is stored in this provider, so every URI built here uses whatever the discovery
        // object returns at that call.
        return ServerUrlsDiscovery.getInstance().getTestCloudServerUrl();
    }

    public String getGetTestCloudDevicesApiUri() {
        return getApiURI(getBaseUrl(), TESTCLOUD_MOBILE_DEVICES_PATH);
    }

    public String getGetTestCloudAppsApiUri() {
        return getApiURI(getBaseUrl(), TESTCLOUD_APPS_PATH);
    }

    public String getRemoteServerUrl() {
        return getApiURI(getBaseUrl(), TESTCLOUD_REMOTE_SERVER_PATH);
    }

    public String getTestCloudSessionTypesUrl() {
        return getApiURI(getBaseUrl(), TESTCLOUD_SESSION_TYPES_PATH);
    }

    public String getTestCloudEnvironmentsUrl() {
        return getApiURI(getBaseUrl(), TESTCLOUD_ENVIRONMENTS_PATH);
    }

    public String getTestCloudConfigurationsUrl() {
        return getApiURI(getBaseUrl(), TESTCLOUD_CONFIGURATIONS_PATH);
    }

    public String getTestCloudTunnelsMetadataUrl() {
        return getApiURI(getBaseUrl(), TESTCLOUD_TUNNELS_METADATA_PATH);
    }

    public String getTestCloudOrganizationUsageUrl() {
        return getApiURI(getBaseUrl(), TESTCLOUD_ORGANIZATION_USAGE_PATH);
    }
}
