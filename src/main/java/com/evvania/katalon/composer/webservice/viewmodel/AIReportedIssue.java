package com.evvania.katalon.composer.webservice.viewmodel;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An issue the AI found in the specification and the test results.
 */
public class AIReportedIssue {
    @JsonProperty("severity")
    private String severity;

    @JsonProperty("title")
    private String title;

    @JsonProperty("description")
    private String description;

    public String getSeverity() {
        return severity;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
