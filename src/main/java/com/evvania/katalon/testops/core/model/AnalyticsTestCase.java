package com.evvania.katalon.testops.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The runs of a test case on the server: how many, and the status of the latest one.
 */
public class AnalyticsTestCase {

    @JsonProperty
    private String name;

    @JsonProperty
    private String path;

    @JsonProperty
    private int totalRuns;

    @JsonProperty
    private String lastStatus;
}
