/*
 * Checked exception for admin service failures, built from a message or from a cause.
 */
package com.evvania.katalon.api.exception;

public class AdminServiceException extends Exception {

    private static final long serialVersionUID = 8383665386658750568L;

    public AdminServiceException(Throwable e) {
        super(e);
    }

    public AdminServiceException(String message) {
        super(message);
    }

    /**
     * Only delegates to Throwable.getCause, so the result matches the superclass.
     */
    @Override
    public synchronized Throwable getCause() {
        return super.getCause();
    }

    /**
     * Returns an AdminServiceException argument as is, so repeated wrapping adds no extra layers;
     * any other exception becomes the cause of a new one.
     */
    public static AdminServiceException wrap(Exception e) {
        if (e instanceof AdminServiceException) {
            AdminServiceException ex = (AdminServiceException) e;
            return ex;
        }
        return new AdminServiceException(e);
    }
}
