// Stand-in for the maker's tracking library (com.katalon.tracking), which is not served: one event to track,
// with its action and payload.
package com.katalon.tracking.domain.model;

import com.katalon.tracking.constant.TrackingEventEnum;

public class TrackingRequest {

    private TrackingEventEnum event;

    private String action;

    private TrackingData trackingData;

    public static Builder builder() {
        return new Builder();
    }

    public TrackingEventEnum getEvent() {
        return event;
    }

    public String getAction() {
        return action;
    }

    public TrackingData getTrackingData() {
        return trackingData;
    }

    public static class Builder {
        private final TrackingRequest request = new TrackingRequest();

        public Builder event(TrackingEventEnum event) {
            request.event = event;
            return this;
        }

        public Builder action(String action) {
            request.action = action;
            return this;
        }

        public Builder trackingData(TrackingData trackingData) {
            request.trackingData = trackingData;
            return this;
        }

        public TrackingRequest build() {
            return request;
        }
    }
}
