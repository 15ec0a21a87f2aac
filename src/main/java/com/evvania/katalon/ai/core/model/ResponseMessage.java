package com.evvania.katalon.ai.core.model;

import com.azure.ai.openai.models.ChatRequestMessage;
import com.google.genai.types.Content;

import java.util.List;

/**
 * A message the assistant side produced in a conversation, in the form each provider takes it back.
 */
public abstract class ResponseMessage {

    private String messageId;

    private String conversationId;

    public ResponseMessage(String messageId, String conversationId) {
        this.messageId = messageId;
        this.conversationId = conversationId;
    }

    public abstract List<ChatRequestMessage> toChatMLMessages();

    public abstract List<Content> toChatGeminiMessages();
}
