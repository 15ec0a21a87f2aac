/*
 * The test points that one test case has in one suite of a plan, as Gson reads them.
 */
package com.evvania.katalon.integration.azure.model;

/**
 * Test points of a suite.
 */
public class AzureTestPointList {

    private int count;

    private AzureTestPoint[] value;

    public int getCount() {
        return count;
    }

    public AzureTestPoint[] getValue() {
        return value;
    }
}
