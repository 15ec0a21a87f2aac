package com.evvania.katalon.testops.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A run whose reports were sent to the test-management server, numbered in its project by its order.
 */
public class AnalyticsExecution {

    @JsonProperty
    private Long id;

    @JsonProperty
    private Long order;

    @JsonProperty
    private AnalyticsExecutionStage executionStage;

    public Long getId() {
        return id;
    }

    public Long getOrder() {
        return order;
    }

    public AnalyticsExecutionStage getExecutionStage() {
        return executionStage;
    }
}
