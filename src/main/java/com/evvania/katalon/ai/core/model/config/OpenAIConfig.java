package com.evvania.katalon.ai.core.model.config;

/**
 * A personal API key for a chat-completions API: OpenAI itself, or (by type) Gemini, AWS Bedrock or any
 * OpenAI-compatible server. The base URL, when set, replaces the provider's own address.
 */
public class OpenAIConfig extends StudioAssistConfig {

    private String baseUrl;

    private String secretKey;

    private String organizationId;

    private String modelName;

    public OpenAIConfig() {
        setType(LlmConfigType.OPENAI);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }
}
