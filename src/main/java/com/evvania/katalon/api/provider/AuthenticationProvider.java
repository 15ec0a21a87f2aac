/*
 * Builds token and logout URIs under the authentication server's OpenID Connect realm path. The
 * base URL is read from ServerUrlsDiscovery on each call, so later changes to the URL take effect.
 */
package com.evvania.katalon.api.provider;

import com.evvania.katalon.api.ServerUrlsDiscovery;

public class AuthenticationProvider extends BaseProvider {
    
    @Override
    public String getBaseUrl() {
        return ServerUrlsDiscovery.getInstance().getAuthenticationServerUrl();
    }
    
    public String getTokenApiUri() {
        String path = "/realms/katalon/protocol/openid-connect/token";
        return getApiURI(getBaseUrl(), path);
    }

    public String getLogoutApiUri(String taskId) {
        String path = "/realms/katalon/protocol/openid-connect/logout";
        return getApiURI(getBaseUrl(), path);
    }

}
