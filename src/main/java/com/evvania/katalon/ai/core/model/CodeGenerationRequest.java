/*
 * Holds the prompt text given at construction, and the getter returns it unchanged, null included.
 */
package com.evvania.katalon.ai.core.model;

public class CodeGenerationRequest {
    String userPrompt;

    public CodeGenerationRequest(String userPrompt) {
        this.userPrompt = userPrompt;
    }

    public String getUserPrompt() {
        return userPrompt;
    }
}
