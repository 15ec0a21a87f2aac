package com.evvania.katalon.ai.core.model.exception;

/**
 * The model's service refused the request as it was made.
 */
public class StudioAssistLlmApiClientException extends StudioAssistException {

    private static final long serialVersionUID = 1L;

    public StudioAssistLlmApiClientException(String message, int statusCode) {
        super(message, statusCode);
    }
}
