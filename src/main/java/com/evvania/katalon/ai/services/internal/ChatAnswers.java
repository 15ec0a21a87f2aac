/*
 * Holds the thread pool that both chat answer services run on. It also turns the model's message
 * into the chat's response: plain text becomes a finished answer, and tool calls become an agent
 * message with one child per call.
 */
package com.evvania.katalon.ai.services.internal;

import com.evvania.katalon.ai.core.model.agent.AgentMessage;
import com.evvania.katalon.ai.core.model.agent.ToolCallMessage;
import com.evvania.katalon.ai.core.model.chat.ChatQuestionMessage;
import com.evvania.katalon.ai.core.model.chat.ResponseMessage;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAnswerMessage;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAnswerStatus;
import com.evvania.katalon.ai.core.model.llm.AssistantMessage;
import com.evvania.katalon.ai.core.model.llm.ToolCall;
import com.evvania.katalon.ai.core.util.ToolUtil;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What the chat answer services share: their threads, and the model's message as a chat response.
 */
final class ChatAnswers {

    /**
     * A cached pool creates a thread for each concurrent task and reuses idle ones; daemon threads
     * do not keep the JVM running.
     */
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "studio-assist-answer");
        thread.setDaemon(true);
        return thread;
    });

    private ChatAnswers() {
    }

    /**
     * Text becomes a completed answer to the question; tool calls become an agent turn whose children are
     * the calls, each matched back to the server and tool it was offered as.
     */
    static ResponseMessage toResponse(AssistantMessage message, ChatQuestionMessage question,
            Map<String, List<McpSchema.Tool>> tools) {
        // The question's id is reused so the response answers that question; without a question a
        // random id is made.
        String messageId = question != null ? question.getMessageId() : UUID.randomUUID().toString();
        if (message.getToolCalls().isEmpty()) {
            StudioAssistChatAnswerMessage answer = new StudioAssistChatAnswerMessage();
            answer.setMessageId(messageId);
            answer.setFinalAnswer(message.getContent());
            answer.setStatus(StudioAssistChatAnswerStatus.COMPLETED);
            return answer;
        }
        AgentMessage agentMessage = new AgentMessage(messageId);
        for (ToolCall call : message.getToolCalls()) {
            ToolCallMessage toolCall = new ToolCallMessage();
            toolCall.setMessageId(UUID.randomUUID().toString());
            toolCall.setCallId(call.getId());
            toolCall.setInput(call.getArguments());
            // A tool holding only the called name, which is kept when no offered tool matches.
            toolCall.setTool(new McpSchema.Tool(call.getName(), null, (McpSchema.JsonSchema) null, null));
            if (tools != null) {
                // Names are compared in the form ToolUtil makes before sending them to the model,
                // which maps a call back to its server and original tool. Every server is checked,
                // so if several servers match, the last one visited wins.
                tools.forEach((server, serverTools) -> serverTools.stream()
                        .filter(tool -> ToolUtil.generateToolNameBeforeSendingLlmServer(server, tool.name())
                                .equals(call.getName()))
                        .findFirst()
                        .ifPresent(tool -> {
                            toolCall.setServer(server);
                            toolCall.setTool(tool);
                        }));
            }
            agentMessage.addChild(toolCall);
        }
        return agentMessage;
    }
}
