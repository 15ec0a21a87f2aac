package com.evvania.katalon.network.core.model.exception;

/**
 * The server failed on the request (a 5xx status).
 */
public class ServerErrorException extends ResponseErrorException {

    private static final long serialVersionUID = 1L;

    public ServerErrorException(String message, int statusCode) {
        super(message, statusCode);
    }
}
