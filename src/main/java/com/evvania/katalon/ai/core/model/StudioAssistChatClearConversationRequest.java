package com.evvania.katalon.ai.core.model;

/**
 * The chat page clears the conversation of a mode.
 */
public class StudioAssistChatClearConversationRequest {

    private String conversationId;

    private ChatMode chatMode;

    public String getConversationId() {
        return conversationId;
    }

    public ChatMode getChatMode() {
        return chatMode;
    }
}
