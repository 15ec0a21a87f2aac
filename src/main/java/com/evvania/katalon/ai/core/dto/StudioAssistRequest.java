package com.evvania.katalon.ai.core.dto;

/**
 * The body of the platform's prompt execution: {"prompt":{"chat_completion":{"configuration":{"id":...,
 * "promptId":...,"inputParameters":{...}}}}}.
 */
public class StudioAssistRequest {

    private Prompt prompt;

    public Prompt getPrompt() {
        return prompt;
    }

    public void setPrompt(Prompt prompt) {
        this.prompt = prompt;
    }
}
