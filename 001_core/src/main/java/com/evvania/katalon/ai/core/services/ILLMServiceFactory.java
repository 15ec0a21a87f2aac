package com.evvania.katalon.ai.core.services;

import com.evvania.katalon.ai.core.model.StudioAssistConfig;

public interface ILLMServiceFactory {
    LLMService create(StudioAssistConfig config);
}
