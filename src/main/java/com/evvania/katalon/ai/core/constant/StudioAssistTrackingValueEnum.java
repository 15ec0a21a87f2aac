/*
 * Maps each tracked value to the snake_case string sent in payloads, read through getValue.
 * SWITCH_MODE is the only constant whose string holds a format placeholder.
 */
package com.evvania.katalon.ai.core.constant;

/**
 * Values of the assistant's tracking payloads; SWITCH_MODE takes the mode's name.
 */
public enum StudioAssistTrackingValueEnum {
    TIMEOUT_ERROR("timeout_error"),
    ADD_MCP_SERVER("add_mcp_server"),
    CLICK_TOOL_SETTING("click_tool_setting"),
    RESET_TOOL_APPROVAL("reset_tool_approval"),
    RELOAD_MCP_SERVER("reload_mcp_server"),
    DELETE_MCP_SERVER("delete_mcp_server"),
    /**
     * getValue returns this pattern unfilled; String.format(value, "ask") yields
     * switch_to_ask_mode.
     */
    SWITCH_MODE("switch_to_%s_mode");

    private final String value;

    StudioAssistTrackingValueEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
