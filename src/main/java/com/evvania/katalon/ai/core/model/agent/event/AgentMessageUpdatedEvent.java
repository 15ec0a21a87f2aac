package com.evvania.katalon.ai.core.model.agent.event;

import com.evvania.katalon.ai.core.model.agent.AgentMessage;

/**
 * An agent turn changed (a tool call asked for, waiting for approval, run, answered...): the chat shows it
 * again.
 */
public class AgentMessageUpdatedEvent {

    private static final String TOPIC = "STUDIOASSIST_AGENT_MESSAGE_UPDATED";

    private final AgentMessage message;

    private AgentMessageUpdatedEvent(AgentMessage message) {
        this.message = message;
    }

    /**
     * The chat finds the turn by its question's id; the conversation's id is not needed.
     */
    public static AgentMessageUpdatedEvent create(String conversationId, AgentMessage message) {
        return new AgentMessageUpdatedEvent(message);
    }

    public String getTopic() {
        return TOPIC;
    }

    public AgentMessage getMessage() {
        return message;
    }
}
