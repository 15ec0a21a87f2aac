/*
 * Supplies the proxy from JVM system properties and ignores the traffic type it is asked about.
 * The https.* properties are checked before the http.* ones, and the first scheme with a non-blank
 * proxyHost wins. With neither set it returns null, meaning a direct connection.
 */
package com.evvania.katalon.network.apache.services;

import com.evvania.katalon.network.core.model.config.ProxyConfig;
import com.evvania.katalon.network.core.model.config.ProxyType;
import com.evvania.katalon.network.core.services.INetworkPreferences;

import jakarta.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * The proxy settings, read from the JVM's standard proxy properties (https.* first, then http.*).
 */
@Creatable
@Singleton
public class NetworkPreferences implements INetworkPreferences {

    @Override
    public ProxyConfig getProxyConfig(ProxyType type) {
        for (String scheme : new String[] { "https", "http" }) {
            String host = System.getProperty(scheme + ".proxyHost");
            if (StringUtils.isNotBlank(host)) {
                // A missing or non-numeric port falls back to 443 for https and 80 for http. The
                // bypass list always comes from http.nonProxyHosts, whichever scheme matched.
                int port = NumberUtils.toInt(System.getProperty(scheme + ".proxyPort"), "https".equals(scheme) ? 443 : 80);
                return new ProxyConfig(host, port, System.getProperty(scheme + ".proxyUser"),
                        System.getProperty(scheme + ".proxyPassword"), System.getProperty("http.nonProxyHosts"));
            }
        }
        return null;
    }
}
