package com.evvania.katalon.session.core.model;

/**
 * The organization's AI policy; AI is enabled when the organization sets none.
 */
public class AiConfigPolicy {

    private AiConfigPolicyType aiConfigPolicyType = AiConfigPolicyType.AI_ENABLED;

    public AiConfigPolicyType getAiConfigPolicyType() {
        return aiConfigPolicyType;
    }
}
