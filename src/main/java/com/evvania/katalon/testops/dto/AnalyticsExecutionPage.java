/*
 * Jackson fills this page of execution search results from the server's response; getContent gives
 * the page's executions and isEmpty gives the server's own empty flag.
 */
package com.evvania.katalon.testops.dto;

import com.evvania.katalon.testops.core.model.AnalyticsExecution;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A page of an execution search.
 */
public class AnalyticsExecutionPage {

    @JsonProperty
    private AnalyticsExecution[] content;

    @JsonProperty
    private boolean empty;

    public AnalyticsExecution[] getContent() {
        return content;
    }

    public boolean isEmpty() {
        return empty;
    }
}
