package com.evvania.katalon.integration.testcloud.model;

/**
 * A configuration entry of the cloud device service, e.g. androidNodePreparationTime = 3 (minutes).
 */
public class APITestCloudConfiguration {

    private String name;

    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
