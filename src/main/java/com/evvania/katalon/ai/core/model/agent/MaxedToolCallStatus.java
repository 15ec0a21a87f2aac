package com.evvania.katalon.ai.core.model.agent;

/**
 * The user's answer once a turn reached the maximum number of tool calls: still to decide, go on, or stop.
 */
public enum MaxedToolCallStatus {
    REVIEWING, ACKNOWLEDGED, REJECTED
}
