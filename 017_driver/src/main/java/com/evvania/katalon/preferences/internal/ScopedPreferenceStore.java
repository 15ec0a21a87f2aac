package com.evvania.katalon.preferences.internal;

import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * The preferences of a node (e.g. com.evvania.katalon.core.webui) in the instance scope.
 */
public class ScopedPreferenceStore extends org.eclipse.ui.preferences.ScopedPreferenceStore {

    public ScopedPreferenceStore(String nodeId) {
        super(InstanceScope.INSTANCE, nodeId);
    }
}
