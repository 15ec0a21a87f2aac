/*
 * Caches one ScopedPreferenceStore for each node id, so callers asking for the same node share a
 * store. A null id throws NullPointerException, because ConcurrentHashMap rejects null keys.
 */
package com.evvania.katalon.preferences.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One preference store a node.
 */
public class PreferenceStoreManager {

    private static final Map<String, ScopedPreferenceStore> STORES = new ConcurrentHashMap<>();

    private PreferenceStoreManager() {
    }

    public static ScopedPreferenceStore getPreferenceStore(String nodeId) {
        return STORES.computeIfAbsent(nodeId, ScopedPreferenceStore::new);
    }
}
