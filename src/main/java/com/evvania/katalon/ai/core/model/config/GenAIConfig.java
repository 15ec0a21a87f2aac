package com.evvania.katalon.ai.core.model.config;

/**
 * The platform's AI, reached with the signed-in session.
 */
public class GenAIConfig extends StudioAssistConfig {

    public GenAIConfig() {
        setType(LlmConfigType.GEN_AI);
    }
}
