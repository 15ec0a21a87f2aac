/*
 * Checked exception for test case generation failures, built from a message or a cause.
 */
package com.evvania.katalon.composer.ai.generation.exception;

public class TestCaseGenerationException extends Exception {
    private static final long serialVersionUID = -5172017850909415226L;

    public TestCaseGenerationException(Throwable cause) {
        super(cause);
    }

    public TestCaseGenerationException(String message) {
        super(message);
    }

    /**
     * Returns the argument itself when it is already this type, so a rethrown failure is not
     * wrapped twice.
     */
    public static TestCaseGenerationException wrap(Exception e) {
        if (e instanceof TestCaseGenerationException) {
            return (TestCaseGenerationException) e;
        } else {
            return new TestCaseGenerationException(e);
        }
    }
}
