package com.evvania.katalon.testcloud.core.model;

/**
 * What a cloud session runs: a desktop browser, a mobile browser, or a native mobile app.
 */
public enum TestCloudSessionType {
    DESKTOP_BROWSER, MOBILE_BROWSER, MOBILE_NATIVE
}
