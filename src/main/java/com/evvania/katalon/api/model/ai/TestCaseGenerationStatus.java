/*
 * What GenAiService reads back when it polls a task: the status as a string, the number of test
 * cases generated so far, and an error that may be absent.
 */
package com.evvania.katalon.api.model.ai;

public class TestCaseGenerationStatus {

    private String taskStatus;

    private int amountOfGeneratedTestCases;

    private TestCaseGenerationError error;

    public String getTaskStatus() {
        return taskStatus;
    }

    public int getAmountOfGeneratedTestCases() {
        return amountOfGeneratedTestCases;
    }

    public TestCaseGenerationError getError() {
        return error;
    }
}
