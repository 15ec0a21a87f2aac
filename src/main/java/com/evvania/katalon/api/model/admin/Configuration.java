/*
 * Mutable bean holding five string settings: four server URLs and an environment name. Each getter
 * returns the value last set, or null if nothing was set.
 */
package com.evvania.katalon.api.model.admin;

public class Configuration {

    /**
     * Every field starts null and changes only through its setter, and nothing here checks that a
     * URL is well formed.
     */
    private String sentryEnv;

    private String serverUrl;

    private String ioServerUrl;

    private String e2eServerUrl;

    private String keyCloakUrl;

    public String getSentryEnv() {
        return sentryEnv;
    }

    public void setSentryEnv(String sentryEnv) {
        this.sentryEnv = sentryEnv;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getIoServerUrl() {
        return ioServerUrl;
    }

    public void setIoServerUrl(String ioServerUrl) {
        this.ioServerUrl = ioServerUrl;
    }

    public String getE2eServerUrl() {
        return e2eServerUrl;
    }

    public void setE2eServerUrl(String e2eServerUrl) {
        this.e2eServerUrl = e2eServerUrl;
    }

    public String getKeyCloakUrl() {
        return keyCloakUrl;
    }

    public void setKeyCloakUrl(String keyCloakUrl) {
        this.keyCloakUrl = keyCloakUrl;
    }
}
