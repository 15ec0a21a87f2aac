/*
 * Gives the chat the assistant's configuration by asking the injected assistant service on each
 * call, with nothing cached here; a loading exception reaches the caller unchanged.
 */
package com.evvania.katalon.ai.services;

import com.evvania.katalon.ai.core.model.config.StudioAssistConfig;
import com.evvania.katalon.ai.core.model.exception.StudioAssistLoadingConfigException;
import com.evvania.katalon.ai.core.services.IStudioAssistController;
import com.evvania.katalon.ai.core.services.IStudioAssistService;

import jakarta.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * The assistant's settings for the chat, from the assistant service.
 */
@Creatable
public class StudioAssistController implements IStudioAssistController {

    @Inject
    private IStudioAssistService studioAssistService;

    @Override
    public StudioAssistConfig getConfig() throws StudioAssistLoadingConfigException {
        return studioAssistService.getConfig();
    }
}
