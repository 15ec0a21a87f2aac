package com.evvania.katalon.ai.core.model.chat;

/**
 * A plain text reply.
 */
public class ChatResponseMessage extends ResponseMessage {

    private String content;

    public ChatResponseMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
