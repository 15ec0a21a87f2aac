package com.evvania.katalon.testops.dto;

import com.evvania.katalon.testops.core.model.AnalyticsPlan;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A page of a test plan search.
 */
public class AnalyticsPlanPage {

    @JsonProperty
    private AnalyticsPlan[] content;

    public AnalyticsPlan[] getContent() {
        return content;
    }
}
