package com.evvania.katalon.ai.core.model.tracking;

import com.katalon.tracking.domain.model.TrackingData;

/**
 * What the chat tracks of an action: the page's flat key-value list, or a map of the settings changed.
 */
public class StudioAssistChatTrackingData extends TrackingData {

    private final Object data;

    public StudioAssistChatTrackingData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
