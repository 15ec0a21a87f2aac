package com.evvania.katalon.testcloud.core.model.exception;

import com.evvania.katalon.execution.core.exceptions.ExecutionException;

/**
 * A failure of the cloud devices: a request the service refused or could not answer, a run configuration that
 * cannot be built.
 */
public class TestCloudException extends ExecutionException {

    private static final long serialVersionUID = 1L;

    public TestCloudException(String message) {
        super(message);
    }

    public TestCloudException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
