/*
 * Wraps the chat completion request under the "chat_completion" key, the level between "prompt"
 * and "configuration" in the request body.
 */
package com.evvania.katalon.ai.core.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Prompt {

    @JsonProperty("chat_completion")
    private final ChatCompletionRequest chatCompletionRequest;

    public Prompt(ChatCompletionRequest chatCompletionRequest) {
        this.chatCompletionRequest = chatCompletionRequest;
    }

    public ChatCompletionRequest getChatCompletionRequest() {
        return chatCompletionRequest;
    }
}
