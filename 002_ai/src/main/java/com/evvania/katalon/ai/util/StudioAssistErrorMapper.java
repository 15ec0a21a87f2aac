package com.evvania.katalon.ai.util;

import java.util.Locale;

/**
 * An error of the AI service as a text for the user.
 */
public final class StudioAssistErrorMapper {

    private StudioAssistErrorMapper() {
    }

    /**
     * A known kind of error (time-out, too long a conversation, refused key, rate limit, no connection) gets
     * its own advice; another error is shown as it came.
     */
    public static String toFriendlyMessage(String errorMessage) {
        if (errorMessage == null || errorMessage.isBlank()) {
            return "Something went wrong while generating the answer. Please try again.";
        }
        String lower = errorMessage.toLowerCase(Locale.ROOT);
        if (lower.contains("timeout") || lower.contains("timed out")) {
            return "The AI service took too long to answer. Please try again.";
        }
        if (lower.contains("context length") || lower.contains("context_length") || lower.contains("too many tokens")) {
            return "The conversation is too long for the model. Clear the conversation and try again.";
        }
        if (lower.contains("api key") || lower.contains("unauthorized") || lower.contains("401")) {
            return "The AI service refused the credentials. Check the API key in the Studio Assist preferences.";
        }
        if (lower.contains("rate limit") || lower.contains("429") || lower.contains("quota")) {
            return "The AI service is busy or the quota is used up. Please wait a moment and try again.";
        }
        if (lower.contains("cannot be reached") || lower.contains("connection refused")
                || lower.contains("unknownhost")) {
            return "The AI service cannot be reached. Check your network connection.";
        }
        return "Failed to generate the answer: " + errorMessage;
    }
}
