package com.evvania.katalon.ai.services;

import com.evvania.katalon.ai.core.services.IPendingStudioAssistEventQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;

/**
 * Keeps the chat's events in memory, in the order they came, as broker events of their topic.
 */
@Creatable
public class PendingStudioAssistEventQueue implements IPendingStudioAssistEventQueue {

    private final List<Event> events = new ArrayList<>();

    @Override
    public synchronized void enqueue(String topic, Object data) {
        events.add(new Event(topic, Map.of(IEventBroker.DATA, data)));
    }

    @Override
    public synchronized List<Event> drain() {
        List<Event> drained = new ArrayList<>(events);
        events.clear();
        return drained;
    }
}
