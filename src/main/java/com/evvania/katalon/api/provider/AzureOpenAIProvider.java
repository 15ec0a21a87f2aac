package com.evvania.katalon.api.provider;

/**
 * The Azure OpenAI resource a deployment is served from; its base URL is the resource's address.
 */
public class AzureOpenAIProvider extends BaseProvider {
}
