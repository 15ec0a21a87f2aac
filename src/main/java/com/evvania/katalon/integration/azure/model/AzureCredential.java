package com.evvania.katalon.integration.azure.model;

/**
 * Where the Azure DevOps organization is (e.g. https://dev.azure.com/my-organization) and the personal access token
 * that signs the requests.
 */
public class AzureCredential {

    private String serverUrl;

    private String token;

    public AzureCredential(String serverUrl, String token) {
        this.serverUrl = serverUrl;
        this.token = token;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getToken() {
        return token;
    }
}
