package com.evvania.katalon.ai.core.services;

import com.evvania.katalon.ai.core.model.exception.StudioAssistBaseException;
import com.evvania.katalon.ai.core.model.llm.AssistantMessage;
import com.evvania.katalon.ai.core.model.llm.CompletionOptions;
import com.evvania.katalon.ai.core.model.llm.LlmMessage;

import java.util.List;

/**
 * A chat model: the next assistant message for the given messages.
 */
public interface ILlmService {
    AssistantMessage getChatCompletions(List<LlmMessage> messages, CompletionOptions options)
            throws StudioAssistBaseException;
}
