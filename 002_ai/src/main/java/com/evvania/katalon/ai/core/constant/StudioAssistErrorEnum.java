package com.evvania.katalon.ai.core.constant;

/**
 * Texts shown in place of an answer the model left empty.
 */
public enum StudioAssistErrorEnum {
    INLINE_VIOLATION_ERROR("The answer was withheld because the request or the answer violates the AI provider's content policy. Please rephrase your request."),
    INLINE_GENERAL_ERROR("The AI returned no answer. Please try again.");

    private final String message;

    StudioAssistErrorEnum(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
