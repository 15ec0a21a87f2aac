package com.evvania.katalon.network.core.model.exception;

/**
 * A server answered with a body that does not have the expected shape.
 */
public class MalformedResponseException extends HttpException {

    private static final long serialVersionUID = 1L;

    public MalformedResponseException(Throwable cause) {
        super(cause);
    }
}
