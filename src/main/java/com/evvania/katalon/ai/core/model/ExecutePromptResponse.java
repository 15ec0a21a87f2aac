/*
 * Holds the content text of a prompt execution's result, set once at construction.
 */
package com.evvania.katalon.ai.core.model;

public class ExecutePromptResponse {

    private String content;

    public ExecutePromptResponse(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
