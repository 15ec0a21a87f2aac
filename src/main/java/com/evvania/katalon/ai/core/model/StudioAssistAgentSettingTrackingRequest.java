package com.evvania.katalon.ai.core.model;

import java.util.Map;

/**
 * What the settings page tracks of a change of the agent settings.
 */
public class StudioAssistAgentSettingTrackingRequest {

    private Map<String, Object> trackingData;

    public Map<String, Object> getTrackingData() {
        return trackingData;
    }
}
