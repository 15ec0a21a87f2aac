package com.evvania.katalon.ai.core.model.chat;

/**
 * A piece of the user's workspace (the open script, a selection) sent with a question.
 */
public class StudioAssistChatReferenceContextMessage {

    private String content;

    public StudioAssistChatReferenceContextMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
