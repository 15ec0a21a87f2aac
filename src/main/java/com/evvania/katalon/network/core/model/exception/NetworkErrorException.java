package com.evvania.katalon.network.core.model.exception;

/**
 * The server could not be reached or answered with an error.
 */
public class NetworkErrorException extends HttpException {

    private static final long serialVersionUID = 1L;

    public NetworkErrorException(String message) {
        super(message);
    }

    public NetworkErrorException(Throwable cause) {
        super(cause);
    }
}
