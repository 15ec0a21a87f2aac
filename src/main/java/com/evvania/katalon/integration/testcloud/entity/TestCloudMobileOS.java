/*
 * Groups mobile device models under one operating system. The first model sets the OS, and later
 * models are appended as given, without comparing their OS.
 */
package com.evvania.katalon.integration.testcloud.entity;

import com.evvania.katalon.integration.testcloud.model.APITestCloudMobileDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * A mobile operating system (android, ios) with its devices.
 */
public class TestCloudMobileOS {

    private final String os;

    /**
     * Grows by one on each add, duplicates included, in the order of the calls.
     */
    private final List<APITestCloudMobileDevice> devices = new ArrayList<>();

    public TestCloudMobileOS(APITestCloudMobileDevice device) {
        this.os = device.getOs();
        addOsVersionBasedOnOS(device);
    }

    public String getOs() {
        return os;
    }

    public void addOsVersionBasedOnOS(APITestCloudMobileDevice device) {
        devices.add(device);
    }
}
