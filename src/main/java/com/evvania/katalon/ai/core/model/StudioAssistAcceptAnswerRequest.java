package com.evvania.katalon.ai.core.model;

import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAttachment;

import java.util.List;

/**
 * The chat page's "accept" of an answer: the question and answer it keeps, with the files attached to the
 * question.
 */
public class StudioAssistAcceptAnswerRequest {

    private String conversationId;

    private String questionMsgId;

    private String questionContent;

    private String answerContent;

    private ChatMode chatMode;

    private List<StudioAssistChatAttachment> attachments;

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

    public List<StudioAssistChatAttachment> getAttachments() {
        return attachments;
    }
}
