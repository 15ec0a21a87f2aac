/*
 * A checked exception. AdminService.activate throws it with the server's message for a non-2xx
 * reply.
 */
package com.evvania.katalon.session.core.model.exception;

/**
 * The licence server refused the activation.
 */
public class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }

    /**
     * AdminService.activate uses this form to wrap a transport, address or serialization failure
     * as the cause.
     */
    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
