package com.evvania.katalon.integration.azure.model;

import com.google.gson.annotations.SerializedName;

/**
 * A test suite and the test plan it belongs to.
 */
public class AzureTestSuiteRef {

    private int id;

    @SerializedName("plan")
    private AzureTestPlanRef testPlan;

    public int getId() {
        return id;
    }

    public AzureTestPlanRef getTestPlan() {
        return testPlan;
    }
}
