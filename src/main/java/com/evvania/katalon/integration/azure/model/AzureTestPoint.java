package com.evvania.katalon.integration.azure.model;

/**
 * A test point: a test case of a suite of a test plan, in one test configuration.
 */
public class AzureTestPoint {

    private int id;

    private AzureTestConfiguration configuration;

    private AzureTestPlanRef testPlan;

    public int getId() {
        return id;
    }

    public AzureTestConfiguration getConfiguration() {
        return configuration;
    }

    public AzureTestPlanRef getTestPlan() {
        return testPlan;
    }
}
