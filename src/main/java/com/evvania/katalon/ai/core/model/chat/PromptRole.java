/*
 * Two roles a prompt part can carry: SYSTEM or USER.
 */
package com.evvania.katalon.ai.core.model.chat;

public enum PromptRole {
    SYSTEM, USER
}
