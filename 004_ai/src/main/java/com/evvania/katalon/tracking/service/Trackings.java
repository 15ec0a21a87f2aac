package com.evvania.katalon.tracking.service;

import com.katalon.tracking.constant.TrackingEventEnum;
import com.katalon.tracking.domain.model.TrackingData;
import com.katalon.tracking.domain.model.TrackingRequest;
import com.katalon.tracking.service.ITrackingService;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The studio's usage events, handed to the tracking service; an event is dropped when no tracking service runs.
 */
public final class Trackings {

    private static final Logger logger = LoggerFactory.getLogger(Trackings.class);

    private Trackings() {
    }

    /**
     * A Generate Test run of an API collection ended; "ALL" stands for no selection.
     */
    public static void trackGenerateAiApiTests(String openApiSpecName, String testTypes, String httpMethods) {
        track("generate_ai_api_tests", new GenerateAiApiTestsData(openApiSpecName, testTypes, httpMethods));
    }

    /**
     * The counts of the tests of a Generate Test run.
     */
    public static void trackGenerateAiApiTestsCount(int total, int passed, int failed, int warnings) {
        track("generate_ai_api_tests_count", new GenerateAiApiTestsCountData(total, passed, failed, warnings));
    }

    private static void track(String action, TrackingData data) {
        BundleContext context = FrameworkUtil.getBundle(Trackings.class) != null
                ? FrameworkUtil.getBundle(Trackings.class).getBundleContext() : null;
        ServiceReference<ITrackingService> reference = context != null
                ? context.getServiceReference(ITrackingService.class) : null;
        if (reference == null) {
            logger.debug("No tracking service: {} not tracked", action);
            return;
        }
        context.getService(reference).trackUsage(TrackingRequest.builder()
                .event(TrackingEventEnum.KATALON_STUDIO_USED).action(action).trackingData(data).build());
    }

    public static class GenerateAiApiTestsData extends TrackingData {
        public final String openApiSpecName;

        public final String testTypes;

        public final String httpMethods;

        GenerateAiApiTestsData(String openApiSpecName, String testTypes, String httpMethods) {
            this.openApiSpecName = openApiSpecName;
            this.testTypes = testTypes;
            this.httpMethods = httpMethods;
        }
    }

    public static class GenerateAiApiTestsCountData extends TrackingData {
        public final int total;

        public final int passed;

        public final int failed;

        public final int warnings;

        GenerateAiApiTestsCountData(int total, int passed, int failed, int warnings) {
            this.total = total;
            this.passed = passed;
            this.failed = failed;
            this.warnings = warnings;
        }
    }
}
