/*
 * Keeps the HTTP status the service answered; agent mode retries it only for 429, or for 500 and
 * above.
 */
package com.evvania.katalon.ai.core.model.exception;

/**
 * The model's service gave no answer.
 */
public class StudioAssistLlmApiServerNoAnswerException extends StudioAssistException {

    private static final long serialVersionUID = 1L;

    public StudioAssistLlmApiServerNoAnswerException(String message, int statusCode) {
        super(message, statusCode);
    }
}
