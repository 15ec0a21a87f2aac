/*
 * Adapts the chat-side prompt types to the platform's older request. Each call makes a fresh
 * injected GenAIService, sends one prompt built from the user_input value, and returns the
 * response's content text.
 */
package com.evvania.katalon.ai.internal;

import com.evvania.katalon.ai.constants.ComposerGenAIConstants;
import com.evvania.katalon.ai.core.model.ExecutePromptRequest;
import com.evvania.katalon.ai.core.model.exception.StudioAssistException;
import com.evvania.katalon.ai.core.model.prompt.PromptType;
import com.evvania.katalon.ai.services.GenAIService;
import com.evvania.katalon.network.core.model.exception.MalformedContentException;
import com.evvania.katalon.network.core.model.exception.MalformedResponseException;
import com.evvania.katalon.network.core.model.exception.NetworkErrorException;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * The platform's prompt execution through GenAIService, with the prompt id of each prompt type.
 */
public class GenAiClient implements IGenAiClient {

    @Inject
    private IEclipseContext context;

    @Override
    public String executePrompt(PromptType promptType, Map<String, String> inputParameters)
            throws StudioAssistException, NetworkErrorException, MalformedResponseException {
        // Made per call from the injected context, so no GenAIService is kept between calls.
        GenAIService genAIService = ContextInjectionFactory.make(GenAIService.class, context);
        // Only the user_input entry is sent and other input parameters are ignored; a missing
        // entry sends an empty string.
        ExecutePromptRequest request = new ExecutePromptRequest(toPlatformPromptType(promptType),
                List.of(inputParameters.getOrDefault(ComposerGenAIConstants.USER_INPUT_PLACEHOLDER_VARIABLE, "")));
        try {
            return genAIService.executePrompt(request).getContent();
        } catch (MalformedContentException e) {
            throw new MalformedResponseException(e);
        }
    }

    /**
     * Converts between the two PromptType enums that share a name; any type not listed maps to
     * CHATBOT.
     */
    private static com.evvania.katalon.ai.core.model.PromptType toPlatformPromptType(PromptType promptType) {
        switch (promptType) {
            case CODE_GENERATE:
                return com.evvania.katalon.ai.core.model.PromptType.GENERATE_CODE;
            case CODE_EXPLAIN:
                return com.evvania.katalon.ai.core.model.PromptType.MULTI_LINE_CODE_EXPLAIN;
            case FAILURE_ANALYSIS:
                return com.evvania.katalon.ai.core.model.PromptType.FAILURE_ANALYSIS;
            default:
                return com.evvania.katalon.ai.core.model.PromptType.CHATBOT;
        }
    }
}
