package com.evvania.katalon.ai.core.model.exception;

/**
 * The model's service refused the credentials (its key).
 */
public class StudioAssistLlmApiAuthenticationException extends StudioAssistException {

    private static final long serialVersionUID = 1L;

    public StudioAssistLlmApiAuthenticationException(String message, int statusCode) {
        super(message, statusCode);
    }
}
