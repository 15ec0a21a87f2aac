package com.evvania.katalon.integration.azure.model;

/**
 * A test run and where it can be seen.
 */
public class AzureTestRun {

    private int id;

    private String url;

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }
}
