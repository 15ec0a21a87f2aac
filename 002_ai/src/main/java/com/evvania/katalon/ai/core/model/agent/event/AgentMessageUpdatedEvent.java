package com.evvania.katalon.ai.core.model.agent.event;

import com.evvania.katalon.ai.core.model.agent.AgentMessage;

/**
 * An agent turn changed (a tool call asked for, waiting for approval, run, answered...): the chat shows it
 * again.
 */
public class AgentMessageUpdatedEvent {

    public static final String TOPIC = "STUDIOASSIST_AGENT_MESSAGE_UPDATED";

    private final String conversationId;

    private final AgentMessage message;

    private AgentMessageUpdatedEvent(String conversationId, AgentMessage message) {
        this.conversationId = conversationId;
        this.message = message;
    }

    public static AgentMessageUpdatedEvent create(String conversationId, AgentMessage message) {
        return new AgentMessageUpdatedEvent(conversationId, message);
    }

    public String getTopic() {
        return TOPIC;
    }

    public String getConversationId() {
        return conversationId;
    }

    public AgentMessage getMessage() {
        return message;
    }
}
