package com.evvania.katalon.ai.core.constant;

/**
 * How a file came into a question: attached by the user.
 */
public enum StudioAssistAttachmentSource {
    ATTACHMENT
}
