package com.evvania.katalon.ai.core.model.exception;

/**
 * The base of the checked exceptions of the AI services.
 */
public class StudioAssistBaseException extends Exception {

    private static final long serialVersionUID = 1L;

    public StudioAssistBaseException(String message) {
        super(message);
    }

    public StudioAssistBaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
