package com.evvania.katalon.integration.azure.model;

/**
 * The results of a test run.
 */
public class AzureTestCaseResultBody {

    private int count;

    private AzureTestCaseResult[] value;

    public int getCount() {
        return count;
    }

    public AzureTestCaseResult[] getValue() {
        return value;
    }
}
