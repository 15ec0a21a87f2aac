package com.evvania.katalon.ai.core.model.llm;

/**
 * A message sent to a chat model; its text content, empty when it carries none.
 */
public interface LlmMessage {
    String getContent();
}
