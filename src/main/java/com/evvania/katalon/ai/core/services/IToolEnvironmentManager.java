package com.evvania.katalon.ai.core.services;

import java.util.Set;

/**
 * The servers whose tools a session offers now (dynamic tool loading): the default servers always, others
 * until they go unused.
 */
public interface IToolEnvironmentManager {

    Set<String> getActiveServers();

    Set<String> getDefaultServers();

    void markServerUsed(String server, int turn);

    void evictUnused(int turn);
}
