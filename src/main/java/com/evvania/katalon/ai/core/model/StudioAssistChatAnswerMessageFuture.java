/*
 * Pairs a pending answer with the conversation and question ids it belongs to, plus a cancel
 * callback. cancel only runs that callback and never cancels the future itself, so the callback
 * alone decides whether the answer stops.
 */
package com.evvania.katalon.ai.core.model;

import com.evvania.katalon.ai.core.model.chat.ResponseMessage;

import java.util.concurrent.CompletableFuture;

/**
 * The answer to come to a question of a conversation, and how to cancel it.
 */
public class StudioAssistChatAnswerMessageFuture {

    private final String conversationId;

    private final String questionMsgId;

    private final CompletableFuture<ResponseMessage> answer;

    /**
     * This must not be null, since cancel calls run on it without a check.
     */
    private final Runnable canceller;

    public StudioAssistChatAnswerMessageFuture(String conversationId, String questionMsgId,
            CompletableFuture<ResponseMessage> answer, Runnable canceller) {
        this.conversationId = conversationId;
        this.questionMsgId = questionMsgId;
        this.answer = answer;
        this.canceller = canceller;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getQuestionMsgId() {
        return questionMsgId;
    }

    public CompletableFuture<ResponseMessage> getAnswer() {
        return answer;
    }

    public void cancel() {
        canceller.run();
    }
}
