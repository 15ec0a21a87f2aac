package com.evvania.katalon.ai.core.constant;

/**
 * Whether a file can go with a question: a readable text file within the size limit, or why not.
 */
public enum StudioAssistAttachmentStatus {
    VALID, NOT_FOUND, TOO_LARGE, NOT_TEXT
}
