package com.evvania.katalon.network.core.model.exception;

/**
 * No usable server address is configured for a request.
 */
public class UrlInvalidException extends HttpException {

    private static final long serialVersionUID = 1L;

    public UrlInvalidException(String message) {
        super(message);
    }
}
