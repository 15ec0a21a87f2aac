package com.evvania.katalon.network.core.model.config;

/**
 * Which traffic a proxy setting serves: {@link #AUTHENTICATION} is the traffic to the sign-in and platform servers.
 */
public enum ProxyType {
    AUTHENTICATION
}
