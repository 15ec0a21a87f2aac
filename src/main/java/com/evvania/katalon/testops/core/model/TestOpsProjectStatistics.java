package com.evvania.katalon.testops.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A project's executions and test results of a time range.
 */
public class TestOpsProjectStatistics {

    @JsonProperty
    private int totalExecutions;

    @JsonProperty
    private int totalPassedTestResults;

    @JsonProperty
    private int totalFailedTestResults;
}
