package com.evvania.katalon.testops.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A project's executions of the last seven days against those of the seven days before.
 */
public class TestOpsTotalExecutionStatistics {

    @JsonProperty
    private int currentTotalExecutions;

    @JsonProperty
    private int previousTotalExecutions;
}
