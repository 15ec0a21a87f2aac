/*
 * Six lifecycle states of a tool call; ToolCallMessage starts at REQUESTED.
 */
package com.evvania.katalon.ai.core.model;

public enum ToolCallStatus {
    REQUESTED,
    REVIEWING,
    CANCELLED,
    CALLING,
    SUCCESS,
    FAILED
}
