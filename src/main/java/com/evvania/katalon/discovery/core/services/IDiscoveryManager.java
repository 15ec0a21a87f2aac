package com.evvania.katalon.discovery.core.services;

import com.evvania.katalon.discovery.core.model.ServerType;
import com.evvania.katalon.network.core.model.exception.HttpException;

import java.util.Map;

/**
 * Finds the servers from the discovery server, and keeps the addresses set since.
 */
public interface IDiscoveryManager extends IDiscoveryService {

    String getDiscoveryServerUrl();

    /**
     * True once the discovery server has named the servers.
     */
    boolean isDiscovered();

    void setServerUrl(ServerType type, String url);

    /**
     * The addresses a server names for itself and its peers.
     */
    Map<ServerType, String> getServerInfo(String serverUrl) throws HttpException;

    boolean isOnline(String serverUrl);
}
