package com.evvania.katalon.testops.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A release of a test-management project; a closed one takes no more runs.
 */
public class AnalyticsRelease {

    @JsonProperty
    private Long id;

    @JsonProperty
    private String name;

    @JsonProperty
    private boolean closed;
}
