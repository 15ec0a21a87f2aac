/*
 * Carries a question the chat page sends. It has only getters and no setters or constructor
 * arguments, so its fields are filled reflectively.
 */
package com.evvania.katalon.ai.core.model;

import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAttachment;

import java.util.List;

/**
 * A question the user sent from the chat page (again, when retrying), with its attachments.
 */
public class StudioAssistChatAskQuestionRequest {

    private String conversationId;

    private String questionId;

    private String questionContent;

    private ChatMode chatMode;

    /**
     * Stays null when the page sends no attachments, so callers cannot count on an empty list.
     */
    private List<StudioAssistChatAttachment> attachments;

    /**
     * As a primitive boolean, an absent value reads false.
     */
    private boolean retrying;

    public String getConversationId() {
        return conversationId;
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getQuestionContent() {
        return questionContent;
    }

    public ChatMode getChatMode() {
        return chatMode;
    }

    public List<StudioAssistChatAttachment> getAttachments() {
        return attachments;
    }

    public boolean isRetrying() {
        return retrying;
    }
}
