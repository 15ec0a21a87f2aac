package com.evvania.katalon.ai.core.model.chat;

/**
 * The name a user message carries: the user's own text, or context given with it.
 */
public enum UserChatMessageName {
    USER_INPUT("user_input"), REFERENCE_CONTEXT("reference_context");

    private final String content;

    UserChatMessageName(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
