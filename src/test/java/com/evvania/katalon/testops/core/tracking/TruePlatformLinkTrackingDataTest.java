/*
 * Tracks the platform-link action twice through the fixture's tracking service, once with the
 * agent-mode source and once with a null source. It then compares the JSON of the last two events
 * the service kept: the first carries its source, and the second has an empty trackingData, so a
 * null source is left out of the payload.
 */
package com.evvania.katalon.testops.core.tracking;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evvania.katalon.session.services.PlatformFixture;
import com.katalon.tracking.constant.TrackingEventEnum;
import com.katalon.tracking.domain.model.TrackingRequest;
import com.katalon.tracking.service.ITrackingService;
import com.katalon.tracking.service.TrackingService;

import java.util.List;

import org.junit.jupiter.api.Test;

class TruePlatformLinkTrackingDataTest {

    @Test
    void linkClickIsTrackedWithItsSource() throws Exception {
        ITrackingService tracking = PlatformFixture.get(ITrackingService.class);
        for (String source : new String[] { TruePlatformLinkTrackingData.SOURCE_AGENT_MODE, null }) {
            tracking.trackUsage(TrackingRequest.builder().event(TrackingEventEnum.KATALON_STUDIO_USED)
                    .action(TruePlatformLinkTrackingData.TRACKING_ACTION)
                    .trackingData(TruePlatformLinkTrackingData.builder().source(source).build())
                    .build());
        }
        // The cast is needed because only the concrete service has getTrackedEvents. The last two
        // entries are read because the shared list may already hold events from earlier calls.
        List<String> events = ((TrackingService) tracking).getTrackedEvents();
        assertEquals("{\"event\":\"KATALON_STUDIO_USED\",\"action\":\"studio_true_platform_link\","
                + "\"trackingData\":{\"source\":\"agent_mode\"}}", events.get(events.size() - 2));
        assertEquals("{\"event\":\"KATALON_STUDIO_USED\",\"action\":\"studio_true_platform_link\","
                + "\"trackingData\":{}}", events.get(events.size() - 1));
    }
}
