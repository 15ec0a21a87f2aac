package com.evvania.katalon.network.core.services;

import com.evvania.katalon.network.core.model.config.ProxyConfig;
import com.evvania.katalon.network.core.model.config.ProxyType;

/**
 * The network settings: the proxy for a kind of traffic, null when it goes direct.
 */
public interface INetworkPreferences {

    ProxyConfig getProxyConfig(ProxyType type);
}
