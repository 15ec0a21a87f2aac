package com.evvania.katalon.ai.core.model.chat;

/**
 * What the assistant side puts into a chat pair: an answer, an agent turn or one of its tool calls.
 */
public abstract class ResponseMessage {

    private String messageId;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
}
