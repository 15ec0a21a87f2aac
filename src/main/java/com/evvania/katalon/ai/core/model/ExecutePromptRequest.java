package com.evvania.katalon.ai.core.model;

import java.util.List;

/**
 * A one-shot prompt: its type and the user's texts.
 */
public class ExecutePromptRequest {

    private PromptType promptType;

    private List<String> prompts;

    public ExecutePromptRequest(PromptType promptType, List<String> prompts) {
        this.promptType = promptType;
        this.prompts = prompts;
    }

    public PromptType getPromptType() {
        return promptType;
    }

    public List<String> getPrompts() {
        return prompts;
    }

    /**
     * The texts one per line.
     */
    public String toPromptString() {
        return String.join("\n", prompts);
    }
}
