/*
 * The project's test configurations as Gson reads them; the array starts empty, so it stays
 * non-null when the JSON leaves it out.
 */
package com.evvania.katalon.integration.azure.model;

/**
 * The test configurations of a project.
 */
public class AzureTestConfigurationsRef {

    private int count;

    private AzureTestConfiguration[] value = new AzureTestConfiguration[0];

    public int getCount() {
        return count;
    }

    public AzureTestConfiguration[] getValue() {
        return value;
    }
}
