/*
 * Groups desktop browser environments under one operating system. The first environment sets the
 * OS, and later ones are appended as given, without comparing their OS.
 */
package com.evvania.katalon.integration.testcloud.entity;

import com.evvania.katalon.integration.testcloud.model.APITestCloudEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * An operating system of the desktop environments with its browsers.
 */
public class TestCloudOS {

    private final String os;

    /**
     * Grows by one on each addBrowser call, duplicates included, in the order of the calls.
     */
    private final List<APITestCloudEnvironment> browsers = new ArrayList<>();

    public TestCloudOS(APITestCloudEnvironment environment) {
        this.os = environment.getOs();
        addBrowser(environment);
    }

    public String getOs() {
        return os;
    }

    public void addBrowser(APITestCloudEnvironment environment) {
        browsers.add(environment);
    }
}
