/*
 * A no-internet error with a fixed message; the agent retry policy counts it as transient and
 * tries again.
 */
package com.evvania.katalon.ai.core.model.exception;

public class StudioAssistServiceUnreachableException extends StudioAssistLlmApiNoInternetException {

    private static final long serialVersionUID = 1L;

    public StudioAssistServiceUnreachableException() {
        super("The AI service cannot be reached. Check your network connection.");
    }
}
