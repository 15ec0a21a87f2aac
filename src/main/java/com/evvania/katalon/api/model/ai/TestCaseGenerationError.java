/*
 * Carries the message of a failed task, reached through TestCaseGenerationStatus.getError.
 */
package com.evvania.katalon.api.model.ai;

public class TestCaseGenerationError {

    private String message;

    public String getMessage() {
        return message;
    }
}
