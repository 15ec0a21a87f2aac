/*
 * The create-task answer; GenAiService returns only its generation task id.
 */
package com.evvania.katalon.api.model.ai;

public class TestCaseGenerationResponse {

    private String generationTaskId;

    public String getGenerationTaskId() {
        return generationTaskId;
    }
}
