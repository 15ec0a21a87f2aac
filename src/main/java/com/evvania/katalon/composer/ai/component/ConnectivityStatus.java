package com.evvania.katalon.composer.ai.component;

/**
 * The state of the connection to the platform while a generation starts.
 */
public enum ConnectivityStatus {
    CHECKING, CONNECTED, DISCONNECTED
}
