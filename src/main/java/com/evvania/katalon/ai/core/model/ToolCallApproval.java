/*
 * Three approval scopes, named for once, per conversation and always.
 */
package com.evvania.katalon.ai.core.model;

public enum ToolCallApproval {
    ALLOW_ONCE,
    ALLOW_IN_CONVERSATION,
    ALLOW_ALWAYS,
}
