package com.evvania.katalon.ai.core.constant;

/**
 * Keys of the assistant's tracking payloads.
 */
public enum StudioAssistTrackingKeyEnum {
    CHAT_RATING("chat_rating"),
    CONVERSATION_ID("conversation_id"),
    QUESTION_ID("question_id"),
    CHAT_MODE("chat_mode"),
    CHAT_CONTENT("chat_content");

    private final String value;

    StudioAssistTrackingKeyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
