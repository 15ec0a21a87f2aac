/*
 * Sends usage events of the studio's screens to the tracking service. Each public method names an
 * action and lists its data as alternating names and values. track turns that list into a map and
 * hands it, under the studio-used event, to the tracking service found in this bundle's OSGi
 * service context. Tracking never throws to the caller: with no bundle or no service nothing is
 * sent, and any exception is logged as a warning.
 */
package com.evvania.katalon.tracking.service;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.katalon.tracking.constant.TrackingEventEnum;
import com.katalon.tracking.domain.model.TrackingData;
import com.katalon.tracking.domain.model.TrackingRequest;
import com.katalon.tracking.service.ITrackingService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The usage events of the studio's screens, handed to the tracking service.
 */
public class Trackings {

    private static final Logger logger = LoggerFactory.getLogger(Trackings.class);

    private Trackings() {
    }

    public static void trackAiApiTestGenerationSelectEndpointScreen(int totalAvailableEndpoints,
            int totalSelectedEndpoints, String screen, String clickAction) {
        // The three screen methods share one action and differ only in the data they carry; screen
        // and clickAction tell the events apart.
        track("ai_api_test_generation", "screen", screen, "clickAction", clickAction, "totalAvailableEndpoints",
                totalAvailableEndpoints, "totalSelectedEndpoints", totalSelectedEndpoints);
    }

    public static void trackAiApiTestGenerationGenerateTestCaseScreen(int totalGeneratedTestCases, int percentage,
            String result, String screen, String clickAction) {
        track("ai_api_test_generation", "screen", screen, "clickAction", clickAction, "totalGeneratedTestCases",
                totalGeneratedTestCases, "percentage", percentage, "result", result);
    }

    public static void trackAiApiTestGenerationSelectTestCaseScreen(int totalGeneratedTestCases,
            int totalSelectedTestCases, int totalRenamedTestCases, String screen, String clickAction) {
        track("ai_api_test_generation", "screen", screen, "clickAction", clickAction, "totalGeneratedTestCases",
                totalGeneratedTestCases, "totalSelectedTestCases", totalSelectedTestCases, "totalRenamedTestCases",
                totalRenamedTestCases);
    }

    /**
     * A Generate Test run of an API collection ran its tests; "ALL" stands for no selection.
     */
    public static void trackGenerateAiApiTests(String openApiSpecName, String testTypes, String httpMethods) {
        track("generate_ai_api_tests", "openApiSpecName", openApiSpecName, "testTypes", testTypes, "httpMethods",
                httpMethods);
    }

    /**
     * The counts of the tests of a Generate Test run.
     */
    public static void trackGenerateAiApiTestsCount(int total, int passed, int failed, int warnings) {
        track("generate_ai_api_tests_count", "total", total, "passed", passed, "failed", failed, "warnings", warnings);
    }

    /**
     * Tracks the action with its data, given as name, value, name, value...; a failure is only logged.
     */
    private static void track(String action, Object... data) {
        try {
            Bundle bundle = FrameworkUtil.getBundle(Trackings.class);
            // When the class is not loaded from a bundle, there is no bundle and the service stays
            // null, so tracking is skipped.
            ITrackingService trackingService = bundle == null ? null
                    : EclipseContextFactory.getServiceContext(bundle.getBundleContext()).get(ITrackingService.class);
            if (trackingService == null) {
                return;
            }
            // Linked, so the data keeps the order the caller gave it.
            Map<String, Object> values = new LinkedHashMap<>();
            // Reads the data two items at a time; a trailing name without a value is dropped, e.g.
            // five items give two entries.
            for (int i = 0; i + 1 < data.length; i += 2) {
                // A name that is not a String throws ClassCastException, which the catch below
                // logs.
                values.put((String) data[i], data[i + 1]);
            }
            trackingService.trackUsage(TrackingRequest.builder().event(TrackingEventEnum.KATALON_STUDIO_USED)
                    .action(action).trackingData(new Data(values)).build());
        } catch (Exception e) {
            logger.warn("Cannot track " + action, e);
        }
    }

    /**
     * Carries arbitrary name-value pairs as the event's data. JsonAnyGetter makes Jackson write
     * each map entry as a property of the data object itself, rather than nested under "values".
     */
    private static class Data extends TrackingData {
        private final Map<String, Object> values;

        Data(Map<String, Object> values) {
            this.values = values;
        }

        @JsonAnyGetter
        public Map<String, Object> getValues() {
            return values;
        }
    }
}
