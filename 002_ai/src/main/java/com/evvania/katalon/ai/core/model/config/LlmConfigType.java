package com.evvania.katalon.ai.core.model.config;

/**
 * The model provider: none, the platform's AI (GEN_AI), or one of the personal API key providers.
 */
public enum LlmConfigType {
    NONE, GEN_AI, OPENAI, AZURE_OPENAI, GEMINI, OPENAI_COMPATIBLE, AWS_BEDROCK
}
