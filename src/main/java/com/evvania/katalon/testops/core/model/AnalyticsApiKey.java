package com.evvania.katalon.testops.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An API key of the signed-in user on the test-management server.
 */
public class AnalyticsApiKey {

    @JsonProperty
    private String key;

    public String getKey() {
        return key;
    }
}
