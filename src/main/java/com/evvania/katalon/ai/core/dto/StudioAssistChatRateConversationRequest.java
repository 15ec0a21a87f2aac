package com.evvania.katalon.ai.core.dto;

/**
 * The user's vote on a conversation (thumb up or down) as of its latest question.
 */
public class StudioAssistChatRateConversationRequest {

    private boolean thumb;

    private String conversationId;

    private String latestQuestionId;

    public boolean isThumb() {
        return thumb;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getLatestQuestionId() {
        return latestQuestionId;
    }
}
