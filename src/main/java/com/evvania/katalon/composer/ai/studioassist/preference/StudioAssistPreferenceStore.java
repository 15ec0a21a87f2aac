/*
 * Reads the OpenAI settings for Studio Assist, namely the API key, the model and the maximum token
 * count, from the scoped preference store of the execution node. Each getter fetches the store
 * again through PreferenceStoreManager, so callers always see the current stored values.
 */
package com.evvania.katalon.composer.ai.studioassist.preference;

import com.evvania.katalon.composer.ai.constants.ComposerStudioAssistConstants;
import com.evvania.katalon.preferences.internal.PreferenceStoreManager;
import com.evvania.katalon.preferences.internal.ScopedPreferenceStore;

import org.eclipse.jface.preference.IPreferenceStore;

public class StudioAssistPreferenceStore {
    public static ScopedPreferenceStore getPreferenceStore() {
        return PreferenceStoreManager.getPreferenceStore("com.evvania.katalon.execution");
    }

    public static String getAPIKey() {
        IPreferenceStore store = getPreferenceStore();
        // IPreferenceStore returns the default value when the key is unset, which is an empty
        // string unless a default was registered.
        return store.getString(ComposerStudioAssistConstants.OPENAI_API_KEY);
    }

    public static String getModel() {
        IPreferenceStore store = getPreferenceStore();
        return store.getString(ComposerStudioAssistConstants.OPENAI_MODEL);
    }

    public static int getMaxToken() {
        IPreferenceStore store = getPreferenceStore();
        // Without a stored or registered default value, getInt returns 0.
        return store.getInt(ComposerStudioAssistConstants.OPENAI_MAX_TOKEN);
    }
}
