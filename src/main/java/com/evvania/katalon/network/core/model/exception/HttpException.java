package com.evvania.katalon.network.core.model.exception;

/**
 * Base of the failures of an HTTP exchange.
 */
public class HttpException extends Exception {

    private static final long serialVersionUID = 1L;

    public HttpException(String message) {
        super(message);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }
}
