package com.evvania.katalon.testcloud.core.model;

/**
 * The mobile platform of a cloud device.
 */
public enum TestCloudPlatformName {
    ANDROID, IOS
}
