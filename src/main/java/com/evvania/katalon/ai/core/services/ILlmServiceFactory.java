/*
 * Builds the ILlmService for a configuration; it may throw a StudioAssistBaseException or any
 * subclass, such as an availability or config error.
 */
package com.evvania.katalon.ai.core.services;

import com.evvania.katalon.ai.core.model.config.StudioAssistConfig;
import com.evvania.katalon.ai.core.model.exception.StudioAssistBaseException;

public interface ILlmServiceFactory {
    ILlmService createLlmService(StudioAssistConfig config) throws StudioAssistBaseException;
}
