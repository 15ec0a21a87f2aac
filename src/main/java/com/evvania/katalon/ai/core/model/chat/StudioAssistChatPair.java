/*
 * A conversation item holding one question with its response and its context messages. Only the
 * response can be replaced after construction, through setResponse. Validity is fixed at
 * construction and read by the conversation's filter when it builds history.
 */
package com.evvania.katalon.ai.core.model.chat;

import java.util.List;

/**
 * A question, the context sent with it and its response; only a pair marked valid is sent as history.
 */
public class StudioAssistChatPair extends StudioAssistChatItem {

    private ChatQuestionMessage request;

    private ResponseMessage response;

    /**
     * Stored as passed, with no copy and no null check.
     */
    private List<StudioAssistChatReferenceContextMessage> referenceContexts;

    private boolean validForConversationHistory;

    public StudioAssistChatPair(ChatQuestionMessage request, ResponseMessage response,
            List<StudioAssistChatReferenceContextMessage> referenceContexts, boolean validForConversationHistory) {
        this.request = request;
        this.response = response;
        this.referenceContexts = referenceContexts;
        this.validForConversationHistory = validForConversationHistory;
    }

    public ChatQuestionMessage getRequest() {
        return request;
    }

    public ResponseMessage getResponse() {
        return response;
    }

    /**
     * Replaces the response in place; the pair's validity stays as it was set at construction.
     */
    public void setResponse(ResponseMessage response) {
        this.response = response;
    }

    public List<StudioAssistChatReferenceContextMessage> getReferenceContexts() {
        return referenceContexts;
    }

    @Override
    public boolean isValidForConversationHistory() {
        return validForConversationHistory;
    }
}
