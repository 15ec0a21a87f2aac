/*
 * Holds one environment as the service describes it. With no setters or constructor, its fields
 * are set only by reflection, and TestCloudOS groups these objects by their os value.
 */
package com.evvania.katalon.integration.testcloud.model;

/**
 * A desktop browser environment the cloud device service offers, e.g. Chrome 120 on Windows 11.
 */
public class APITestCloudEnvironment {

    /**
     * A primitive, so it reads 0 when the value is never set.
     */
    private int id;

    private String os;

    private String browser;

    private String browserVersion;

    private String osDisplayName;

    private String browserDisplayName;

    public int getId() {
        return id;
    }

    public String getOs() {
        return os;
    }

    public String getBrowser() {
        return browser;
    }

    public String getBrowserVersion() {
        return browserVersion;
    }

    public String getOsDisplayName() {
        return osDisplayName;
    }

    public String getBrowserDisplayName() {
        return browserDisplayName;
    }
}
