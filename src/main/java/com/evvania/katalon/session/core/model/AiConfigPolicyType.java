package com.evvania.katalon.session.core.model;

/**
 * Whether the organization lets its members use AI.
 */
public enum AiConfigPolicyType {
    AI_ENABLED, AI_DISABLED
}
