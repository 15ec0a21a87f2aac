package com.evvania.katalon.execution.preferences;

import com.evvania.katalon.network.apache.services.NetworkPreferences;
import com.evvania.katalon.network.core.model.config.ProxyConfig;
import com.evvania.katalon.network.core.model.config.ProxyType;

/**
 * The proxy of the program's own traffic (sign-in, platform and cloud servers), as the network preferences give
 * it.
 */
public class ProxyPreferences {

    /**
     * Null when no proxy is set.
     */
    public static ProxyConfig getAuthProxyInformation() {
        return new NetworkPreferences().getProxyConfig(ProxyType.AUTHENTICATION);
    }
}
