/*
 * Creates an LLMService for a configuration; unlike ILlmServiceFactory, it declares no checked
 * exception.
 */
package com.evvania.katalon.ai.core.services;

import com.evvania.katalon.ai.core.model.config.StudioAssistConfig;

public interface ILLMServiceFactory {
    LLMService create(StudioAssistConfig config);
}
