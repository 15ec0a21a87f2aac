package com.evvania.katalon.integration.azure.model;

/**
 * A test configuration of a project, e.g. "Windows 11 - Chrome".
 */
public class AzureTestConfiguration {

    private Integer id;

    private String name;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
