/*
 * The result of a test point, read from the results JSON by Gson and sent back in a PATCH once its
 * state, outcome, machine, error and duration are set.
 */
package com.evvania.katalon.integration.azure.model;

/**
 * The result of a test point in a test run.
 */
public class AzureTestCaseResult {

    private int id;

    private AzureTestPoint testPoint;

    private String state;

    private String computerName;

    private String outcome;

    private String errorMessage;

    /**
     * Boxed, so it stays null until it is set or read from the JSON; by default Gson leaves null
     * fields out of a request body.
     */
    private Long durationInMs;

    public AzureTestPoint getTestPoint() {
        return testPoint;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }

    public void setOutcome(String outcome) {
        this.outcome = outcome;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setDurationInMs(long durationInMs) {
        this.durationInMs = durationInMs;
    }
}
