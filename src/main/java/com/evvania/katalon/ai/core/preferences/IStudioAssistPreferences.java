/*
 * The assistant's stored settings, each read or write through one method. A failed read throws the
 * loading config exception, and a failed write throws the saving one.
 */
package com.evvania.katalon.ai.core.preferences;

import com.evvania.katalon.ai.core.model.config.AiAutoTagConfig;
import com.evvania.katalon.ai.core.model.config.StudioAssistConfig;
import com.evvania.katalon.ai.core.model.exception.StudioAssistLoadingConfigException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistSavingConfigException;
import com.evvania.katalon.ai.core.model.prompt.PromptType;

/**
 * The assistant's stored settings: the model configuration, the user's custom prompt of each prompt type,
 * and the AI auto-tag choice.
 */
public interface IStudioAssistPreferences {

    StudioAssistConfig getConfig() throws StudioAssistLoadingConfigException;

    void saveConfig(StudioAssistConfig config) throws StudioAssistSavingConfigException;

    /**
     * Returns the template the user saved for that prompt type; it may use the ${userSelection}
     * placeholder only for the code generate and code explain types.
     */
    String getSavedCustomPrompt(PromptType promptType) throws StudioAssistLoadingConfigException;

    /**
     * Stores the template under that prompt type; getSavedCustomPrompt reads it back.
     */
    void setCustomPromptContentTemplate(PromptType promptType, String content) throws StudioAssistSavingConfigException;

    AiAutoTagConfig getStudioAssistAiAutoTagSetting() throws StudioAssistLoadingConfigException;

    /**
     * Saves the auto-tag choice that getStudioAssistAiAutoTagSetting later returns.
     */
    void saveStudioAssistAiAutoTagSetting(AiAutoTagConfig aiAutoTagSetting) throws StudioAssistSavingConfigException;
}
