package com.evvania.katalon.ai.util;

import com.evvania.katalon.ai.core.constant.StudioAssistErrorEnum;

import java.util.Locale;

/**
 * An error of the AI service as a text for the user.
 */
public final class StudioAssistErrorMapper {

    private StudioAssistErrorMapper() {
    }

    /**
     * A known kind of error (time-out, too long a conversation, refused key, rate limit, no connection) gets
     * the chat's text for it; another error is shown as it came.
     */
    public static String toFriendlyMessage(String errorMessage) {
        if (errorMessage == null || errorMessage.isBlank()) {
            return StudioAssistErrorEnum.INLINE_GENERAL_ERROR.getMessage();
        }
        String lower = errorMessage.toLowerCase(Locale.ROOT);
        if (lower.contains("timeout") || lower.contains("timed out")) {
            return StudioAssistErrorEnum.INLINE_TIMEOUT_ERROR.getMessage();
        }
        if (lower.contains("context length") || lower.contains("context_length") || lower.contains("too many tokens")) {
            return StudioAssistErrorEnum.INLINE_TOKEN_EXCEEDED_ERROR.getMessage();
        }
        if (lower.contains("api key") || lower.contains("unauthorized") || lower.contains("401")) {
            return StudioAssistErrorEnum.INLINE_AUTHENTICATION_ERROR.getMessage();
        }
        if (lower.contains("rate limit") || lower.contains("429") || lower.contains("quota")) {
            return "The AI service is busy or the quota is used up. Please wait a moment and try again.";
        }
        if (lower.contains("cannot be reached") || lower.contains("connection refused")
                || lower.contains("unknownhost")) {
            return StudioAssistErrorEnum.COMPONENT_NO_INTERNET_ERROR.getMessage();
        }
        return "Failed to generate the answer: " + errorMessage;
    }
}
