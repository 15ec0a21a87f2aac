package com.evvania.katalon.testops.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A test plan (a run configuration kept on the server) of a test-management project.
 */
public class AnalyticsPlan {

    @JsonProperty
    private Long id;

    @JsonProperty
    private String name;
}
