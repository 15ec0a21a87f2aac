package com.evvania.katalon.composer.integration.analytics.testops.exception;

/**
 * A downloaded report could not be extracted into the project.
 */
public class ExtractFileFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExtractFileFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
