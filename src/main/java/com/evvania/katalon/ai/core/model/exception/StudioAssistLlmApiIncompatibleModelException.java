package com.evvania.katalon.ai.core.model.exception;

/**
 * The chosen model cannot answer this kind of request.
 */
public class StudioAssistLlmApiIncompatibleModelException extends StudioAssistException {

    private static final long serialVersionUID = 1L;

    public StudioAssistLlmApiIncompatibleModelException(String message, int statusCode) {
        super(message, statusCode);
    }
}
