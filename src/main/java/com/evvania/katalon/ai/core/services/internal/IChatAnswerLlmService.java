package com.evvania.katalon.ai.core.services.internal;

import com.evvania.katalon.ai.core.model.chat.ResponseMessage;

import java.util.concurrent.CompletableFuture;

/**
 * Answers one chat question; cancel completes the answer's future as cancelled.
 */
public interface IChatAnswerLlmService {

    CompletableFuture<ResponseMessage> executeAsync();

    void cancel();
}
