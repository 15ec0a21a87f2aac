package com.evvania.katalon.ai.internal;

import com.evvania.katalon.ai.core.model.exception.StudioAssistException;
import com.evvania.katalon.ai.core.model.prompt.PromptType;
import com.evvania.katalon.network.core.model.exception.MalformedResponseException;
import com.evvania.katalon.network.core.model.exception.NetworkErrorException;

import java.util.Map;

/**
 * Runs one of the platform's prompts with the given input values (user_input: the user's text) and returns
 * the model's text.
 */
public interface IGenAiClient {
    String executePrompt(PromptType promptType, Map<String, String> inputParameters)
            throws StudioAssistException, NetworkErrorException, MalformedResponseException;
}
