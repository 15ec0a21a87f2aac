package com.evvania.katalon.integration.testcloud.model;

import com.evvania.katalon.integration.testcloud.entity.TestCloudMobileCapability;

import java.util.List;

/**
 * A mobile device model the cloud device service offers, with the devices of it that can be had.
 */
public class APITestCloudMobileDevice {

    private String id;

    private String os;

    private List<TestCloudMobileCapability> capabilities;

    public String getId() {
        return id;
    }

    public String getOs() {
        return os;
    }

    public List<TestCloudMobileCapability> getCapabilities() {
        return capabilities;
    }
}
