/*
 * Holds either text or tool calls, set by the matching factory; the other field is left null or
 * empty.
 */
package com.evvania.katalon.ai.core.model.llm;

import java.util.List;

/**
 * What the model said: text, or the tool calls it asked for.
 */
public class AssistantMessage implements LlmMessage {

    /**
     * Null when the message was built from tool calls.
     */
    private final String content;

    /**
     * An immutable empty list for a text message, so callers can loop over it without a null
     * check.
     */
    private final List<ToolCall> toolCalls;

    private AssistantMessage(String content, List<ToolCall> toolCalls) {
        this.content = content;
        this.toolCalls = toolCalls;
    }

    public static AssistantMessage of(String content) {
        return new AssistantMessage(content, List.of());
    }

    /**
     * Keeps the given list as is; the content stays null.
     */
    public static AssistantMessage of(List<ToolCall> toolCalls) {
        return new AssistantMessage(null, toolCalls);
    }

    @Override
    public String getContent() {
        return content;
    }

    public List<ToolCall> getToolCalls() {
        return toolCalls;
    }
}
