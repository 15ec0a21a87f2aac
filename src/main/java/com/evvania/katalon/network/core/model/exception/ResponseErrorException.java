/*
 * Carries the HTTP status code with the message so that callers can branch on it. The 4xx and 5xx
 * subclasses add nothing but their type.
 */
package com.evvania.katalon.network.core.model.exception;

/**
 * The server answered with an error status.
 */
public class ResponseErrorException extends HttpException {

    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public ResponseErrorException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
