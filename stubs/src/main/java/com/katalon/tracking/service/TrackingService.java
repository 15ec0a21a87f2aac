// Stand-in for the maker's tracking library (com.katalon.tracking), which is not served. Instead of sending usage
// events to the maker, it writes each event as a JSON line to the log and keeps it, so a later call can read what
// was tracked (getTrackedEvents).
package com.katalon.tracking.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.katalon.tracking.domain.model.TrackingRequest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackingService implements ITrackingService {

    private final Logger logger = LoggerFactory.getLogger(TrackingService.class);

    private final ObjectMapper objectMapper = new ObjectMapper();

    private final List<String> trackedEvents = new CopyOnWriteArrayList<>();

    @Override
    public void trackUsage(TrackingRequest request) {
        try {
            String event = objectMapper.writeValueAsString(request);
            trackedEvents.add(event);
            logger.info("Tracked {}", event);
        } catch (JsonProcessingException e) {
            logger.warn("Cannot write the tracked event", e);
        }
    }

    public List<String> getTrackedEvents() {
        return List.copyOf(trackedEvents);
    }
}
