package com.evvania.katalon.ai.core.model;

/**
 * The chat page cancels the answer to a question.
 */
public class StudioAssistChatCancelQuestionRequest {

    private String conversationId;

    private String questionMsgId;

    private ChatMode chatMode;

    public String getConversationId() {
        return conversationId;
    }

    public String getQuestionMsgId() {
        return questionMsgId;
    }

    public ChatMode getChatMode() {
        return chatMode;
    }
}
