package com.evvania.katalon.testops.dto;

import com.evvania.katalon.testops.core.model.AnalyticsRelease;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A page of a release search, with its number and whether it is the last one.
 */
public class AnalyticsReleasePage {

    @JsonProperty
    private AnalyticsRelease[] content;

    @JsonProperty
    private boolean empty;

    @JsonProperty
    private boolean last;

    @JsonProperty
    private Pageable pageable;

    public AnalyticsRelease[] getContent() {
        return content;
    }

    public boolean isEmpty() {
        return empty;
    }

    public boolean isLast() {
        return last;
    }

    public Pageable getPageable() {
        return pageable;
    }

    /**
     * Which page this is, from 0.
     */
    public static class Pageable {

        @JsonProperty
        private int pageNumber;

        public int getPageNumber() {
            return pageNumber;
        }
    }
}
