package com.evvania.katalon.preferences.internal;

import com.katalon.settings.domain.registry.stores.ArgumentSettingStore;

import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * The preferences of a node (e.g. com.evvania.katalon.core.webui) in the instance scope; a console run's
 * "--config -name=value" sets a preference of that name for the run.
 */
public class ScopedPreferenceStore extends org.eclipse.ui.preferences.ScopedPreferenceStore {

    public ScopedPreferenceStore(String nodeId) {
        super(InstanceScope.INSTANCE, nodeId);
    }

    @Override
    public boolean getBoolean(String name) {
        String value = ArgumentSettingStore.getInstance().getConfigValue(name);
        return value != null ? Boolean.parseBoolean(value) : super.getBoolean(name);
    }
}
