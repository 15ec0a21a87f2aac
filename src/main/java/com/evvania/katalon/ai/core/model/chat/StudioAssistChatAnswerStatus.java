/*
 * Three end states of an answer, kept in its status field.
 */
package com.evvania.katalon.ai.core.model.chat;

public enum StudioAssistChatAnswerStatus {
    COMPLETED, FAILED, CANCELLED
}
