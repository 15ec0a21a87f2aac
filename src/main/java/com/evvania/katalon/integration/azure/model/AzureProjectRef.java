/*
 * Project reference whose id is the only value it exposes to callers.
 */
package com.evvania.katalon.integration.azure.model;

/**
 * An Azure DevOps project.
 */
public class AzureProjectRef {

    private String id;

    private String name;

    public String getId() {
        return id;
    }
}
