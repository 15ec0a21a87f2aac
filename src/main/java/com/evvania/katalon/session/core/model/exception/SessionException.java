/*
 * A checked exception for session-level failures, built from a message, a cause or both.
 */
package com.evvania.katalon.session.core.model.exception;

/**
 * Signing in, activating or keeping the session failed.
 */
public class SessionException extends Exception {

    private static final long serialVersionUID = 1L;

    public SessionException(String message) {
        super(message);
    }

    public SessionException(Throwable cause) {
        // Takes its message from the cause. A null cause throws NullPointerException here, before
        // the superclass is reached.
        super(cause.getMessage(), cause);
    }

    public SessionException(String message, Throwable cause) {
        super(message, cause);
    }
}
