/*
 * A checked exception. The cause-taking constructor reuses the cause's message, so the cause must
 * not be null.
 */
package com.evvania.katalon.testops.core.model.exception;

/**
 * A request to the test-management server failed.
 */
public class TestOpsException extends Exception {

    private static final long serialVersionUID = 1L;

    public TestOpsException(String message) {
        super(message);
    }

    public TestOpsException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
