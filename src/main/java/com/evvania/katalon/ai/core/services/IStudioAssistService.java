/*
 * Declares the assistant's service. canExecute can report an unusable setup through its two
 * checked exceptions as well as through its result, and getConfig can fail while loading. The chat
 * calls are asynchronous and take a conversation id, which also scopes attachment removal and
 * cancellation.
 */
package com.evvania.katalon.ai.core.services;

import com.evvania.katalon.ai.core.dto.StudioAssistChatRateConversationRequest;
import com.evvania.katalon.ai.core.model.chat.ChatQuestionMessage;
import com.evvania.katalon.ai.core.model.chat.ResponseMessage;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatItem;
import com.evvania.katalon.ai.core.model.chat.StudioAssistConversation;
import com.evvania.katalon.ai.core.model.condensing.CondensingState;
import com.evvania.katalon.ai.core.model.config.StudioAssistConfig;
import com.evvania.katalon.ai.core.model.exception.StudioAssistAvailabilityException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistConfigException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistLoadingConfigException;
import com.evvania.katalon.ai.core.model.llm.CompletionOptions;
import com.evvania.katalon.ai.core.model.prompt.PromptType;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The AI assistant: availability, configuration, chat answers (ask and agent mode), failure analysis and
 * the rating payload.
 */
public interface IStudioAssistService {

    boolean canExecute() throws StudioAssistConfigException, StudioAssistAvailabilityException;

    StudioAssistConfig getConfig() throws StudioAssistLoadingConfigException;

    /**
     * Returns a list of Object values built from the rating request, the rated conversation and
     * the chat mode.
     */
    List<Object> buildRatingTrackingData(StudioAssistChatRateConversationRequest request,
            StudioAssistConversation conversation, String chatMode);

    /**
     * Takes the messages as one string and returns the answer text directly, not through a future.
     */
    String executeFailureAnalysis(String messages, CompletionOptions completionOptions);

    /**
     * This is the shortest overload. The longer ones add profile system instructions, then a
     * condensing state, and every overload completes a future of the response.
     */
    CompletableFuture<ResponseMessage> sendMessage(PromptType promptType, List<StudioAssistChatItem> conversation,
            ChatQuestionMessage question, Map<String, List<McpSchema.Tool>> availableTools, String conversationId);

    CompletableFuture<ResponseMessage> sendMessage(PromptType promptType, List<StudioAssistChatItem> conversation,
            ChatQuestionMessage question, Map<String, List<McpSchema.Tool>> availableTools,
            List<String> profileSystemInstructions, String conversationId);

    CompletableFuture<ResponseMessage> sendMessage(PromptType promptType, List<StudioAssistChatItem> conversation,
            ChatQuestionMessage question, Map<String, List<McpSchema.Tool>> availableTools,
            List<String> profileSystemInstructions, String conversationId, CondensingState condensingState);

    void removeAttachmentContextEntries(String conversationId, List<String> filePaths);

    void clearAttachmentContext(String conversationId);

    /**
     * Takes the conversation id, the same key the sendMessage overloads receive.
     */
    void cancelChatService(String conversationId);
}
