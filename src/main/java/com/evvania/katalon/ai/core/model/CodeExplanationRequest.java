/*
 * Holds the code text given at construction, and the getter returns it unchanged, null included.
 */
package com.evvania.katalon.ai.core.model;

public class CodeExplanationRequest {
    String userCode;
    
    public CodeExplanationRequest(String userCode) {
        this.userCode = userCode;
    }

    public String getUserCode() {
        return userCode;
    }
}
