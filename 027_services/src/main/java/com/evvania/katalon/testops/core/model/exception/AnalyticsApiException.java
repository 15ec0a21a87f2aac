package com.evvania.katalon.testops.core.model.exception;

/**
 * The test-management integration cannot do what was asked.
 */
public class AnalyticsApiException extends Exception {

    private static final long serialVersionUID = 1L;

    public AnalyticsApiException(String message) {
        super(message);
    }
}
