package com.evvania.katalon.ai.core.model.exception;

/**
 * The model's service is busy or the quota is used up.
 */
public class StudioAssistLlmApiResourceExhaustedException extends StudioAssistException {

    private static final long serialVersionUID = 1L;

    public StudioAssistLlmApiResourceExhaustedException(String message, int statusCode) {
        super(message, statusCode);
    }
}
