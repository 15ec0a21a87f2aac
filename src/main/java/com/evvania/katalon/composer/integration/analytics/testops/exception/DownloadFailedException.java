package com.evvania.katalon.composer.integration.analytics.testops.exception;

/**
 * A report could not be downloaded.
 */
public class DownloadFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public DownloadFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
