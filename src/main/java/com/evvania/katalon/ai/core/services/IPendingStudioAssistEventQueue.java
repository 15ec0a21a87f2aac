package com.evvania.katalon.ai.core.services;

import java.util.List;

import org.osgi.service.event.Event;

/**
 * Events for the chat that came while it was not open; the chat takes them when it opens.
 */
public interface IPendingStudioAssistEventQueue {

    void enqueue(String topic, Object data);

    /**
     * The events queued so far, oldest first; the queue is empty after.
     */
    List<Event> drain();
}
