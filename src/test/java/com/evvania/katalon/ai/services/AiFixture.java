/*
 * Starts the shared platform through PlatformFixture and adds what the AI tests need. That means
 * one LlmServer aimed at the platform server, an event broker when the context has none, and a
 * catch-all subscription that records every event in EVENTS. init does this setup once, and start
 * also resets the LLM's context size and latency on each call. Helpers build an OpenAI-style
 * config for the LLM server, answered chat pairs and padded histories, and poll EVENTS for a
 * topic.
 */
package com.evvania.katalon.ai.services;

import com.evvania.katalon.ai.core.model.chat.ChatQuestionMessage;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAnswerMessage;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAnswerStatus;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatItem;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatPair;
import com.evvania.katalon.ai.core.model.config.OpenAIConfig;
import com.evvania.katalon.session.services.PlatformFixture;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

import stubs.llm.LlmServer;

/**
 * The started platform (PlatformFixture) with an event broker where no workbench gave one, one LLM stand-in,
 * and what the tests build: OpenAI-style configs at the stand-in, answered pairs, the events posted.
 */
public final class AiFixture {

    /**
     * Created once in init; tests change its latency and context size and read its recorded
     * requests.
     */
    public static LlmServer llm;

    /**
     * Copy-on-write so handlers can append while tests stream over it. It is never cleared, so it
     * holds events from every test in the run.
     */
    public static final List<Event> EVENTS = new CopyOnWriteArrayList<>();

    private AiFixture() {
    }

    /**
     * Resets context tokens to 8192 and latency to 0 on every call, undoing changes such as the
     * 1800-token limit one chat test sets.
     */
    public static IEclipseContext start() throws Exception {
        IEclipseContext context = init();
        llm.setContextTokens(8192);
        llm.setLatencyMillis(0);
        return context;
    }

    /**
     * Synchronized with a null check, so only one LLM server starts and the recorder subscribes
     * only once.
     */
    private static synchronized IEclipseContext init() throws Exception {
        IEclipseContext context = PlatformFixture.start();
        if (llm == null) {
            llm = LlmServer.start(0, PlatformFixture.server.getBaseUrl());
            if (context.get(IEventBroker.class) == null) {
                context.set(IEventBroker.class, new Broker());
            }
            EventHandler record = EVENTS::add;
            context.get(IEventBroker.class).subscribe("*", record);
        }
        return context;
    }

    /**
     * Calls init so it works even before start. Each call returns a new config object that callers
     * may change freely.
     */
    public static OpenAIConfig openAiConfig() throws Exception {
        init();
        OpenAIConfig config = new OpenAIConfig();
        config.setBaseUrl(llm.getBaseUrl() + "/v1");
        config.setSecretKey("sk-test");
        config.setModelName("stand-in-model");
        config.setMaxToken(512);
        return config;
    }

    public static StudioAssistChatPair pair(String question, String answer) {
        StudioAssistChatAnswerMessage response = new StudioAssistChatAnswerMessage();
        response.setFinalAnswer(answer);
        response.setStatus(StudioAssistChatAnswerStatus.COMPLETED);
        return new StudioAssistChatPair(new ChatQuestionMessage(question), response, List.of(), true);
    }

    /**
     * Numbers pairs from 1. For example, history(10, 200) gives ten pairs whose questions carry
     * 200 x's and whose answers carry 200 y's.
     */
    public static List<StudioAssistChatItem> history(int pairs, int padding) {
        List<StudioAssistChatItem> history = new ArrayList<>();
        for (int i = 1; i <= pairs; i++) {
            history.add(pair("Question " + i + " about test case TC" + i + " " + "x".repeat(padding),
                    "Answer " + i + " " + "y".repeat(padding)));
        }
        return history;
    }

    /**
     * Waits up to 50 × 20 ms for a first event on the topic, then returns the data of all events
     * on it. After the wait it may return an empty list without failing.
     */
    public static List<Object> eventData(String topic) throws InterruptedException {
        for (int i = 0; i < 50 && EVENTS.stream().noneMatch(e -> e.getTopic().equals(topic)); i++) {
            Thread.sleep(20);
        }
        return EVENTS.stream().filter(e -> e.getTopic().equals(topic)).map(e -> e.getProperty(IEventBroker.DATA))
                .toList();
    }

    /** The host's event broker, delivering on the caller's thread, where no workbench started one. */
    static class Broker implements IEventBroker {
        /**
         * Topics and filters are ignored, so every subscriber receives every event.
         */
        private final List<EventHandler> handlers = new CopyOnWriteArrayList<>();

        @Override
        public boolean send(String topic, Object data) {
            // The event carries only the DATA property. Map.of rejects null, so sending null data
            // throws.
            Event event = new Event(topic, Map.of(IEventBroker.DATA, data));
            handlers.forEach(handler -> handler.handleEvent(event));
            return true;
        }

        @Override
        public boolean post(String topic, Object data) {
            // Delivers synchronously like send, so a posted event is already in EVENTS when post
            // returns.
            return send(topic, data);
        }

        @Override
        public boolean subscribe(String topic, EventHandler eventHandler) {
            return handlers.add(eventHandler);
        }

        @Override
        public boolean subscribe(String topic, String filter, EventHandler eventHandler, boolean headless) {
            return handlers.add(eventHandler);
        }

        @Override
        public boolean unsubscribe(EventHandler eventHandler) {
            return handlers.remove(eventHandler);
        }
    }
}
