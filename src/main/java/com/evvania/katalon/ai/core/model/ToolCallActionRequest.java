package com.evvania.katalon.ai.core.model;

/**
 * The action request for a tool call
 */
public enum ToolCallActionRequest {
    // The tool call is approved
    APPROVE_TOOL_CALL,
    // The tool call is denied
    DENY_TOOL_CALL,
    // The maxed out tool call is acknowledged
    ACKNOWLEDGE_MAXED_TOOL_CALL,
    // The maxed out tool call is rejected
    REJECT_MAXED_TOOL_CALL
}
