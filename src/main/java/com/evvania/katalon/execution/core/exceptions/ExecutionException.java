package com.evvania.katalon.execution.core.exceptions;

/**
 * A run that cannot go on: no licence, a run configuration that cannot be built, a launch that failed.
 */
public class ExecutionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExecutionException(String message) {
        super(message);
    }
}
