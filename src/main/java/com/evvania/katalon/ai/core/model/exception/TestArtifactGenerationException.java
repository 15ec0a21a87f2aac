package com.evvania.katalon.ai.core.model.exception;

/**
 * A generation task could not be submitted or read.
 */
public class TestArtifactGenerationException extends Exception {

    private static final long serialVersionUID = 1L;

    public TestArtifactGenerationException(String message) {
        super(message);
    }

    public TestArtifactGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
