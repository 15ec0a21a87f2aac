package com.evvania.katalon.ai.core.model.agent;

/**
 * Where an agent turn stands: running until it is finished, failed or cancelled.
 */
public enum AgentMessageStatus {
    IN_PROGRESS, FINISHED, FAILED, CANCELLED
}
