package com.evvania.katalon.network.core.model.exception;

/**
 * A request or response body could not be written or read.
 */
public class MalformedContentException extends HttpException {

    private static final long serialVersionUID = 1L;

    public MalformedContentException() {
        super("Malformed content");
    }

    public MalformedContentException(Throwable cause) {
        super(cause);
    }
}
