package com.evvania.katalon.ai.core.model;

/**
 * Whether the assistant can answer now: yes, not set up (no model chosen), not available to this sign-in (the
 * platform's AI needs single sign-on), or turned off by the organization.
 */
public enum StudioAssistFunctionAvailability {
    AVAILABLE, NOT_CONFIGURED, UNAVAILABLE, DISABLED
}
