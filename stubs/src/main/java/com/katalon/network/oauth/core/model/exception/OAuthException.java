// Stands in for the maker's OAuth error (com.katalon.network.oauth.core.model.exception.OAuthException).
package com.katalon.network.oauth.core.model.exception;

/**
 * An authorization server refused a request or could not be reached.
 */
public class OAuthException extends Exception {

    private static final long serialVersionUID = 1L;

    public OAuthException(String message) {
        super(message);
    }

    public OAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
