/*
 * Test plan reference, nested in suites and test points, exposing only its id.
 */
package com.evvania.katalon.integration.azure.model;

/**
 * A test plan.
 */
public class AzureTestPlanRef {

    private int id;

    public int getId() {
        return id;
    }
}
