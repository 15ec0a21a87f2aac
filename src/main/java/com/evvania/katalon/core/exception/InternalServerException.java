/*
 * Lets callers catch failures reported by the server apart from other API client errors.
 */
package com.evvania.katalon.core.exception;

/**
 * The server failed (5xx).
 */
public class InternalServerException extends HttpClientException {

    private static final long serialVersionUID = 1L;

    public InternalServerException(String message) {
        super(message);
    }
}
