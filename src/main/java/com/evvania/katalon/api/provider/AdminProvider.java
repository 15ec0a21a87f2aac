/*
 * Builds admin server URIs for the token, current-user and connection-info endpoints. Each joins a
 * fixed path to the base URL, which is read from ServerUrlsDiscovery on every call.
 */
package com.evvania.katalon.api.provider;

import com.evvania.katalon.api.ServerUrlsDiscovery;

public class AdminProvider extends BaseProvider {

    @Override
    public String getBaseUrl() {
        return ServerUrlsDiscovery.getInstance().getAdminServerUrl();
    }

    public String getAdminTokenApiUri() {
        String path = "/oauth/token";
        return getApiURI(getBaseUrl(), path);
    }

    public String getAdminUsersMeApiUri() {
        String path = "/api/v1/users/me";
        return getApiURI(getBaseUrl(), path);
    }

    public String getAdminConnectionUri() {
        String path = "/info";
        return getApiURI(getBaseUrl(), path);
    }
}
