package com.evvania.katalon.core.exception;

/**
 * The server refused the request's token (401).
 */
public class InvalidTokenException extends HttpClientException {

    private static final long serialVersionUID = 1L;

    public InvalidTokenException(String message) {
        super(message);
    }
}
