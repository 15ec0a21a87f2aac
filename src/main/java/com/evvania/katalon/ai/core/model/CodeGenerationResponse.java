/*
 * Holds generated code text, which only the constructor sets.
 */
package com.evvania.katalon.ai.core.model;

public class CodeGenerationResponse {
    private String code;

    public CodeGenerationResponse(String code) {
        this.code = code;
    }
}
