/*
 * Adds a text body to ResponseMessage; the answer subclass keeps its final answer in this same
 * field.
 */
package com.evvania.katalon.ai.core.model.chat;

/**
 * A text reply.
 */
public class ChatResponseMessage extends ResponseMessage {

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
