package com.evvania.katalon.ai.core.model;

/**
 * The user's side of a message of the platform's GenAI chat.
 */
public class GenAiChatMessageRequest {

    private String content;

    public GenAiChatMessageRequest(String content) {
        this.content = content;
    }
}
