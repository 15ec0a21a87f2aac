package com.evvania.katalon.ai.core.services;

import com.evvania.katalon.ai.core.model.config.StudioAssistConfig;
import com.evvania.katalon.ai.core.model.exception.StudioAssistLoadingConfigException;

/**
 * The assistant's settings as the chat shows them.
 */
public interface IStudioAssistController {

    StudioAssistConfig getConfig() throws StudioAssistLoadingConfigException;
}
