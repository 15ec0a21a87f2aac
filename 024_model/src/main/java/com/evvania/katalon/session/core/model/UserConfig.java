package com.evvania.katalon.session.core.model;

import com.evvania.katalon.discovery.core.model.ServerType;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The server addresses a user's configuration (or a server's /info) names.
 */
public class UserConfig {

    private String keyCloakUrl;

    private String serverUrl;

    private String ioServerUrl;

    private String storeUrl;

    private String e2eServerUrl;

    public String getKeyCloakUrl() {
        return keyCloakUrl;
    }

    public void setKeyCloakUrl(String keyCloakUrl) {
        this.keyCloakUrl = keyCloakUrl;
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

    public String getStoreUrl() {
        return storeUrl;
    }

    public void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }

    public String getE2eServerUrl() {
        return e2eServerUrl;
    }

    public void setE2eServerUrl(String e2eServerUrl) {
        this.e2eServerUrl = e2eServerUrl;
    }

    /**
     * The addresses by server type, blank ones left out.
     */
    @JsonIgnore
    public Map<ServerType, String> getServerInfo() {
        Map<ServerType, String> info = new EnumMap<>(ServerType.class);
        putIfNotBlank(info, ServerType.AUTHENTICATION, keyCloakUrl);
        putIfNotBlank(info, ServerType.ADMIN, serverUrl);
        putIfNotBlank(info, ServerType.TESTOPS, ioServerUrl);
        putIfNotBlank(info, ServerType.PLUGIN_STORE, storeUrl);
        putIfNotBlank(info, ServerType.PLATFORM, e2eServerUrl);
        return info;
    }

    private static void putIfNotBlank(Map<ServerType, String> info, ServerType type, String url) {
        if (StringUtils.isNotBlank(url)) {
            info.put(type, url);
        }
    }
}
