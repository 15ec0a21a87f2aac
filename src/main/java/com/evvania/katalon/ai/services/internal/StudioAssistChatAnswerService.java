/*
 * Answers a question with the chat model set in the preferences. On the shared executor it creates
 * the model service, sends the prepared messages with the offered tools in one completion, and
 * turns the reply into the chat's response.
 */
package com.evvania.katalon.ai.services.internal;

import com.evvania.katalon.ai.core.model.chat.ChatQuestionMessage;
import com.evvania.katalon.ai.core.model.chat.ResponseMessage;
import com.evvania.katalon.ai.core.model.llm.AssistantMessage;
import com.evvania.katalon.ai.core.model.llm.CompletionOptions;
import com.evvania.katalon.ai.core.model.llm.LlmMessage;
import com.evvania.katalon.ai.core.preferences.IStudioAssistPreferences;
import com.evvania.katalon.ai.core.services.ILlmService;
import com.evvania.katalon.ai.core.services.internal.IChatAnswerLlmService;
import com.evvania.katalon.ai.factory.LlmServiceFactory;

import io.modelcontextprotocol.spec.McpSchema;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Answers a question with the configured chat model: the built messages and the tools offered go in one
 * completion, off the caller's thread.
 */
public class StudioAssistChatAnswerService implements IChatAnswerLlmService {

    /**
     * Built by the caller and sent as they are.
     */
    private final List<LlmMessage> messages;

    private final ChatQuestionMessage question;

    private final Map<String, List<McpSchema.Tool>> tools;

    private final CompletableFuture<ResponseMessage> answer = new CompletableFuture<>();

    private Future<?> task;

    /**
     * These fields are injected, and the constructor leaves them unset, so injection must happen
     * before executeAsync.
     */
    @Inject
    private LlmServiceFactory llmServiceFactory;

    @Inject
    private IStudioAssistPreferences preferences;

    public StudioAssistChatAnswerService(List<LlmMessage> messages, ChatQuestionMessage question,
            Map<String, List<McpSchema.Tool>> tools) {
        this.messages = messages;
        this.question = question;
        this.tools = tools;
    }

    @Override
    public CompletableFuture<ResponseMessage> executeAsync() {
        task = ChatAnswers.EXECUTOR.submit(() -> {
            try {
                // The model service is made from the configuration current when the task runs, not
                // from the one current when this service was built.
                ILlmService llmService = llmServiceFactory.createLlmService(preferences.getConfig());
                AssistantMessage message = llmService.getChatCompletions(messages,
                        CompletionOptions.builder().tools(tools).build());
                answer.complete(ChatAnswers.toResponse(message, question, tools));
            } catch (Throwable e) {
                // Any failure, including an interrupt after cancel, completes the answer
                // exceptionally.
                answer.completeExceptionally(e);
            }
        });
        return answer;
    }

    @Override
    public void cancel() {
        // Cancels the future the caller holds, then interrupts the running completion if it has
        // started.
        answer.cancel(true);
        if (task != null) {
            task.cancel(true);
        }
    }
}
