package com.evvania.katalon.integration.testcloud.exception;

import com.evvania.katalon.testcloud.core.model.exception.TestCloudException;

/**
 * A failed request to the cloud device service.
 */
public class TestCloudAPIException extends TestCloudException {

    private static final long serialVersionUID = 1L;

    public TestCloudAPIException(String message) {
        super(message);
    }

    public TestCloudAPIException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    /**
     * The exception itself when it is one already.
     */
    public static TestCloudAPIException wrap(Exception exception) {
        return exception instanceof TestCloudAPIException ? (TestCloudAPIException) exception
                : new TestCloudAPIException(exception);
    }
}
