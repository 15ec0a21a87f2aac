package com.evvania.katalon.ai.core.model;

import com.azure.ai.openai.models.ChatRequestMessage;
import com.google.genai.types.Content;

import java.util.List;

/**
 * An item of the chat history in the form each provider takes it: chat messages for the OpenAI and Azure
 * APIs, chat messages for the platform's GenAI API, and contents for Gemini.
 */
public abstract class StudioAssistChatItem {

    public abstract List<ChatRequestMessage> toChatMLMessages();

    public abstract List<GenAiChatMessage> toGenAiChatMessage();

    public abstract List<Content> toChatGeminiMessage();

    public abstract boolean isValidForConversationHistory();
}
