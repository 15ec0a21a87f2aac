package com.evvania.katalon.composer.components.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.junit.jupiter.api.Test;

import jakarta.inject.Inject;
import stubs.workbench.Workbench;

/**
 * Events sent or posted through the singleton's broker reach subscribed handlers and the @UIEventTopic methods
 * of a part the workbench made.
 */
class EventBrokerSingletonTest {

    static final List<Object> received = new ArrayList<>();

    public static class Part {
        @Inject
        @Optional
        void on(@UIEventTopic("TEST/TOPIC") String data) {
            received.add("part:" + data);
        }
    }

    @Test
    void eventsReachHandlersAndUiTopicMethods() throws Exception {
        Workbench.start();
        Workbench.open("part", Part.class.getName());
        IEventBroker broker = EventBrokerSingleton.getInstance().getEventBroker();
        broker.subscribe("TEST/*", event -> received.add("handler:" + event.getProperty(IEventBroker.DATA)));

        broker.send("TEST/TOPIC", "sent");
        broker.post("TEST/TOPIC", "posted");
        Workbench.settle(500);

        assertEquals(List.of("handler:posted", "handler:sent", "part:posted", "part:sent"),
                received.stream().map(String::valueOf).sorted().toList());
    }
}
