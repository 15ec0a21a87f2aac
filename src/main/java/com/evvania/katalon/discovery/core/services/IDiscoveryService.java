package com.evvania.katalon.discovery.core.services;

import com.evvania.katalon.discovery.core.model.ServerType;

/**
 * Where each server is.
 */
public interface IDiscoveryService {

    /**
     * The known address of the server, null when none is known.
     */
    String getServerUrl(ServerType type);
}
