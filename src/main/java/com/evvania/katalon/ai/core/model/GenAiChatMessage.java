package com.evvania.katalon.ai.core.model;

/**
 * One turn of the platform's GenAI chat: the request and, once answered, the response text.
 */
public class GenAiChatMessage {

    private GenAiChatMessageRequest request;

    private String response;

    public GenAiChatMessage(GenAiChatMessageRequest request, String response) {
        this.request = request;
        this.response = response;
    }
}
