package com.evvania.katalon.ai.core.model.exception;

/**
 * The model's service withheld the answer under its content policy.
 */
public class StudioAssistLlmApiServerContentViolatedException extends StudioAssistException {

    private static final long serialVersionUID = 1L;

    public StudioAssistLlmApiServerContentViolatedException(String message, int statusCode) {
        super(message, statusCode);
    }
}
