/*
 * Checked exception for an expired access token, built from a message or from a cause.
 */
package com.evvania.katalon.api.exception;

public class AccessTokenExpiredException extends Exception {

    private static final long serialVersionUID = -2844221869085656038L;

    public AccessTokenExpiredException(Throwable e) {
        super(e);
    }

    public AccessTokenExpiredException(String message) {
        super(message);
    }

    /**
     * An argument that fails the instanceof check becomes the cause of a new instance, so its
     * stack trace stays reachable through getCause.
     */
    public static AccessTokenExpiredException wrap(Exception exception) {
        if (exception instanceof TokenExpiredException) {
            return (AccessTokenExpiredException) exception;
        }

        return new AccessTokenExpiredException(exception);
    }
}
