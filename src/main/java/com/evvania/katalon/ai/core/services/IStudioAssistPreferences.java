/*
 * Gets and saves the whole assistant configuration as one StudioAssistConfig object.
 */
package com.evvania.katalon.ai.core.services;

import com.evvania.katalon.ai.core.model.config.StudioAssistConfig;

public interface IStudioAssistPreferences {
    StudioAssistConfig getConfig();

    void saveConfig(StudioAssistConfig config);
}
