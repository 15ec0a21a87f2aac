package com.evvania.katalon.testops.core.model.exception;

/**
 * The test-management integration cannot do what was asked.
 */
public class AnalyticsApiException extends Exception {

    private static final long serialVersionUID = 1L;

    public AnalyticsApiException(String message) {
        super(message);
    }

    public AnalyticsApiException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    /**
     * The exception itself when it is one already, else one caused by it.
     */
    public static AnalyticsApiException wrap(Exception e) {
        return e instanceof AnalyticsApiException ? (AnalyticsApiException) e : new AnalyticsApiException(e);
    }
}
