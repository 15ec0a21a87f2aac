package com.evvania.katalon.session.core.model;

/**
 * The organization's policy on AI tagging of test artifacts: always on, always off, or the user's choice.
 */
public enum AiAutoTagPolicyType {
    ENABLED, DISABLED, USER_DEFINED
}
