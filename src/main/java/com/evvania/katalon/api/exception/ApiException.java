/*
 * Checked exception for API failures; wrap returns an ApiException argument unchanged and makes
 * any other exception the cause of a new one.
 */
package com.evvania.katalon.api.exception;

public class ApiException extends Exception {

    private static final long serialVersionUID = -1103285701264575756L;

    public ApiException(Throwable e) {
        super(e);
    }

    public ApiException(String message) {
        super(message);
    }

    public static ApiException wrap(Exception exception) {
        if (exception instanceof ApiException) {
            return (ApiException) exception;
        }

        return new ApiException(exception);
    }
}
