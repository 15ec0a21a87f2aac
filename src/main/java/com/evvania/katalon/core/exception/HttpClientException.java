package com.evvania.katalon.core.exception;

/**
 * A request of the API clients failed: no answer, or an error status.
 */
public class HttpClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public HttpClientException(String message) {
        super(message);
    }

    public HttpClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
