package com.evvania.katalon.ai.core.model.exception;

/**
 * The AI setting of the organization does not allow the request.
 */
public class StudioAssistLlmApiAiSettingDisabledException extends StudioAssistException {

    private static final long serialVersionUID = 1L;

    public StudioAssistLlmApiAiSettingDisabledException(String message, int statusCode) {
        super(message, statusCode);
    }
}
