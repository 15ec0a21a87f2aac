/*
 * Maps each tracking key to the snake_case string sent in payloads. Callers read that string
 * through getValue, because the constant's own name is uppercase and differs from the key sent.
 */
package com.evvania.katalon.ai.core.constant;

/**
 * Keys of the assistant's tracking payloads.
 */
public enum StudioAssistTrackingKeyEnum {
    CHAT_RATING("chat_rating"),
    CONVERSATION_ID("conversation_id"),
    QUESTION_ID("question_id"),
    CHAT_MODE("chat_mode"),
    CHAT_CONTENT("chat_content"),
    NUMBER_OF_SUCCESSFUL_TOOL_RESET("number_of_successful_tool_reset"),
    STUDIOASSIST_CHAT_ACTION("studioassist_chat_action"),
    STUDIOASSIST_MCP_SETTING_ACTION("studioassist_mcp_setting_action");

    private final String value;

    StudioAssistTrackingKeyEnum(String value) {
        this.value = value;
    }

    /**
     * For example, CONVERSATION_ID gives conversation_id.
     */
    public String getValue() {
        return value;
    }
}
