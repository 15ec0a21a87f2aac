package com.evvania.katalon.integration.azure.model;

/**
 * A build of a build definition.
 */
public class AzureBuildRef {

    private int id;

    public int getId() {
        return id;
    }
}
