/*
 * A generic search page that Jackson fills from a response; only its content list is read.
 */
package com.evvania.katalon.testops.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A page of a search.
 */
public class AnalyticsPage<T> {

    @JsonProperty
    private List<T> content;

    public List<T> getContent() {
        return content;
    }
}
