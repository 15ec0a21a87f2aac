package com.evvania.katalon.network.core.model.exception;

/**
 * The server refused the request (a 4xx status).
 */
public class InvalidRequestException extends ResponseErrorException {

    private static final long serialVersionUID = 1L;

    public InvalidRequestException(String message, int statusCode) {
        super(message, statusCode);
    }
}
