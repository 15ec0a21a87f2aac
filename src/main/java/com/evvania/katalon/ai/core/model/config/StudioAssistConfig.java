package com.evvania.katalon.ai.core.model.config;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Which model the assistant uses, the most tokens an answer may take and, when known, the model's context
 * window (0: derived from the answer tokens). Stored as JSON, its kind named by "type".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true, defaultImpl = StudioAssistConfig.class)
@JsonSubTypes({ @JsonSubTypes.Type(value = GenAIConfig.class, name = "GEN_AI"),
        @JsonSubTypes.Type(value = AzureOpenAIConfig.class, name = "AZURE_OPENAI"),
        @JsonSubTypes.Type(value = OpenAIConfig.class, names = { "OPENAI", "OPENAI_COMPATIBLE", "GEMINI", "AWS_BEDROCK" }) })
public class StudioAssistConfig {

    private LlmConfigType type = LlmConfigType.NONE;

    private int maxToken;

    private int contextWindowTokens;

    public LlmConfigType getType() {
        return type;
    }

    public void setType(LlmConfigType type) {
        this.type = type;
    }

    public int getMaxToken() {
        return maxToken;
    }

    public void setMaxToken(int maxToken) {
        this.maxToken = maxToken;
    }

    public int getContextWindowTokens() {
        return contextWindowTokens;
    }

    public void setContextWindowTokens(int contextWindowTokens) {
        this.contextWindowTokens = contextWindowTokens;
    }
}
