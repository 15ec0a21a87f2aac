/*
 * Holds an explanation string that only the constructor sets, because the private field has no
 * setter.
 */
package com.evvania.katalon.ai.core.model;

public class CodeExplanationResponse {
    private String explanation;
    
    public CodeExplanationResponse(String explanation) {
        this.explanation = explanation;
    }

    public String getExplanation() {
        return explanation;
    }
}
