/*
 * Holds the five server addresses from a user's configuration and turns them into a map keyed by
 * ServerType for the discovery side.
 */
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

    public String getServerUrl() {
        return serverUrl;
    }

    public String getIoServerUrl() {
        return ioServerUrl;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public String getE2eServerUrl() {
        return e2eServerUrl;
    }

    /**
     * The addresses by server type, blank ones left out.
     */
    @JsonIgnore
    public Map<ServerType, String> getServerInfo() {
        // An EnumMap iterates in ServerType declaration order, not in the order of the puts below,
        // and it rejects null keys.
        Map<ServerType, String> info = new EnumMap<>(ServerType.class);
        // The mapping runs keyCloakUrl to AUTHENTICATION, serverUrl to ADMIN, ioServerUrl to
        // TESTOPS, storeUrl to PLUGIN_STORE and e2eServerUrl to PLATFORM; a missing type means
        // that address was blank.
        putIfNotBlank(info, ServerType.AUTHENTICATION, keyCloakUrl);
        putIfNotBlank(info, ServerType.ADMIN, serverUrl);
        putIfNotBlank(info, ServerType.TESTOPS, ioServerUrl);
        putIfNotBlank(info, ServerType.PLUGIN_STORE, storeUrl);
        putIfNotBlank(info, ServerType.PLATFORM, e2eServerUrl);
        return info;
    }

    private static void putIfNotBlank(Map<ServerType, String> info, ServerType type, String url) {
        // isNotBlank rejects null, "" and whitespace-only strings. For example, a serverUrl of "
        // " leaves ADMIN out of the map rather than storing an unusable address.
        if (StringUtils.isNotBlank(url)) {
            info.put(type, url);
        }
    }
}
