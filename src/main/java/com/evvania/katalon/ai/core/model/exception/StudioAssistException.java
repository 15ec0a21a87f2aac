package com.evvania.katalon.ai.core.model.exception;

/**
 * A request to an AI service failed; the status code is the HTTP status the service answered, 0 when none.
 */
public class StudioAssistException extends StudioAssistBaseException {

    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public StudioAssistException(String message) {
        this(message, 0);
    }

    public StudioAssistException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
