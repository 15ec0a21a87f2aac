package com.evvania.katalon.ai.core.model.config;

/**
 * The model provider: none, the platform's AI (GEN_AI), or one of the personal API key providers.
 */
public enum LlmConfigType {
    NONE("None"), GEN_AI("Platform AI"), OPENAI("OpenAI"), AZURE_OPENAI("Azure OpenAI"), GEMINI("Gemini"),
    OPENAI_COMPATIBLE("OpenAI-compatible"), AWS_BEDROCK("AWS Bedrock");

    private final String displayName;

    LlmConfigType(String displayName) {
        this.displayName = displayName;
    }

    /**
     * The provider's name as the chat shows it.
     */
    public String getDisplayName() {
        return displayName;
    }
}
