/*
 * Carries a rejected answer as the chat page sends it. It has the same fields as the accept
 * request except the attachments.
 */
package com.evvania.katalon.ai.core.model;

/**
 * The chat page's "reject" of an answer.
 */
public class StudioAssistRejectAnswerRequest {

    private String conversationId;

    private String questionMsgId;

    private String questionContent;

    private String answerContent;

    /**
     * Tells which mode's conversation the rejected answer belongs to.
     */
    private ChatMode chatMode;

    public String getConversationId() {
        return conversationId;
    }

    public String getQuestionMsgId() {
        return questionMsgId;
    }

    public String getQuestionContent() {
        return questionContent;
    }

    public String getAnswerContent() {
        return answerContent;
    }

    public ChatMode getChatMode() {
        return chatMode;
    }
}
