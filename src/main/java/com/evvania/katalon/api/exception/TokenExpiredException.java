package com.evvania.katalon.api.exception;

/**
 * The tokens can no longer be used or renewed; the user has to sign in again.
 */
public class TokenExpiredException extends AccessTokenExpiredException {

    private static final long serialVersionUID = 1L;

    public TokenExpiredException(String message) {
        super(message);
    }
}
