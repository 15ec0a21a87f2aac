package com.evvania.katalon.discovery.core.model;

/**
 * The servers the program talks to.
 */
public enum ServerType {
    ADMIN, AUTHENTICATION, TESTOPS, PLUGIN_STORE, PLATFORM, TESTCLOUD, TESTOPSMCP
}
