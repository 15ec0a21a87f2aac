/*
 * A settings bean for one provider kind. Its four strings carry no checks and stay null until set.
 */
package com.evvania.katalon.ai.core.model.config;

/**
 * An Azure OpenAI deployment: the resource's address, the deployment, the API version and the key.
 */
public class AzureOpenAIConfig extends StudioAssistConfig {

    private String baseUrl;

    private String deploymentName;

    private String apiVersion;

    private String apiKey;

    /**
     * Fixes the type to AZURE_OPENAI, the name under which the StudioAssistConfig JSON mapping
     * picks this class, so an instance made in code serializes with a matching "type".
     */
    public AzureOpenAIConfig() {
        setType(LlmConfigType.AZURE_OPENAI);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getDeploymentName() {
        return deploymentName;
    }

    public void setDeploymentName(String deploymentName) {
        this.deploymentName = deploymentName;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
}
