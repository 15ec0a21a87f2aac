/*
 * Picks the LLM service for a configuration by its runtime type and has the Eclipse context inject
 * it before returning it.
 */
package com.evvania.katalon.ai.factory;

import com.evvania.katalon.ai.core.model.config.AzureOpenAIConfig;
import com.evvania.katalon.ai.core.model.config.OpenAIConfig;
import com.evvania.katalon.ai.core.model.config.StudioAssistConfig;
import com.evvania.katalon.ai.core.services.ILLMServiceFactory;
import com.evvania.katalon.ai.core.services.LLMService;
import com.evvania.katalon.ai.services.AzureOpenAIService;
import com.evvania.katalon.ai.services.GenAIService;
import com.evvania.katalon.ai.services.OpenAIService;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;

public class LLMServiceFactory implements ILLMServiceFactory {
    
    @Inject
    private IEclipseContext context;
    
    @Override
    public LLMService create(StudioAssistConfig config) {
        LLMService service;
        // OpenAI settings are tested first; anything else, null included since instanceof is false
        // for null, ends in GenAIService, which takes no config.
        if(config instanceof OpenAIConfig) {
            service = new OpenAIService((OpenAIConfig) config);
        } else if(config instanceof AzureOpenAIConfig) {
            service = new AzureOpenAIService((AzureOpenAIConfig) config);
        } else {
            service = new GenAIService();
        }
        
        // The services' @Inject fields stay null until this call, so a service used without it
        // cannot send requests.
        ContextInjectionFactory.inject(service, context);
        
        return service;
    }
}
