/*
 * Defines a tracking payload that extends TrackingData with one immutable source string, plus
 * string constants for an action name and for source values. Instances come only from the nested
 * Builder: builder() creates it, source(...) stores a value, and build() copies it into a new
 * object.
 */
package com.evvania.katalon.testops.core.tracking;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.katalon.tracking.domain.model.TrackingData;

/**
 * Jackson leaves out null-valued properties, so an unset source is dropped from serialized output
 * instead of being written as null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TruePlatformLinkTrackingData extends TrackingData {

    public static final String TRACKING_ACTION = "studio_true_platform_link";
    public static final String SOURCE_TRUE_MENU_OPEN = "true_menu_open";
    public static final String SOURCE_AVATAR_VIEW_DASHBOARD = "avatar_view_dashboard";
    public static final String SOURCE_AVATAR_VIEW_TEST_EXECUTION = "avatar_view_test_execution";
    public static final String SOURCE_AVATAR_MANAGE_API_KEYS = "avatar_manage_api_keys";
    public static final String SOURCE_TEST_RUNS_VIEW_ALL = "test_runs_view_all";
    public static final String SOURCE_TEST_RUNS_OPEN_REPORT = "test_runs_open_report";
    public static final String SOURCE_TEST_RUN_TYPES_VIEW_ALL = "test_run_types_view_all";
    public static final String SOURCE_TEST_RUN_TYPES_OPEN = "test_run_types_open";
    public static final String SOURCE_RELEASES_VIEW_ALL = "releases_view_all";
    public static final String SOURCE_RELEASES_OPEN = "releases_open";
    public static final String SOURCE_TEST_SUITE_COLLECTION_SCHEDULE = "test_suite_collection_schedule";
    public static final String SOURCE_REPORT_ACCESS_TRUE_PLATFORM = "report_access_true_platform";
    public static final String SOURCE_JOB_PROGRESS = "job_progress";
    public static final String SOURCE_AGENT_MODE = "agent_mode";

    /**
     * Final and assigned once from the builder; it stays null when source(...) was never called.
     */
    private final String source;

    private TruePlatformLinkTrackingData(Builder builder) {
        this.source = builder.source;
    }

    public String getSource() {
        return source;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String source;

        private Builder() {
        }

        /**
         * Returns this so calls chain, e.g. builder().source(SOURCE_JOB_PROGRESS).build().
         */
        public Builder source(String source) {
            this.source = source;
            return this;
        }

        /**
         * Each call creates a separate instance from the current source, so later setter calls
         * don't change objects that were already built.
         */
        public TruePlatformLinkTrackingData build() {
            return new TruePlatformLinkTrackingData(this);
        }
    }
}
