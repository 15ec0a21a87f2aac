package com.evvania.katalon.ai.core.model.exception;

/**
 * The model refused the request because it is longer than its context window.
 */
public class StudioAssistLlmApiServerTokenExceededException extends StudioAssistException {

    private static final long serialVersionUID = 1L;

    public StudioAssistLlmApiServerTokenExceededException(String message, int statusCode) {
        super(message, statusCode);
    }
}
