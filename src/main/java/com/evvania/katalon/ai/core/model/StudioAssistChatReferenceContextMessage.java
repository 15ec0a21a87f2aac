package com.evvania.katalon.ai.core.model;

import com.azure.ai.openai.models.ChatRequestMessage;
import com.azure.ai.openai.models.ChatRequestUserMessage;
import com.google.genai.types.Content;
import com.google.genai.types.Part;

import java.util.List;

/**
 * A piece of the user's workspace (an open script, a selection) given to the model as context; it goes as a
 * user message.
 */
public class StudioAssistChatReferenceContextMessage {

    private String referenceContextContent;

    public StudioAssistChatReferenceContextMessage(String referenceContextContent) {
        this.referenceContextContent = referenceContextContent;
    }

    public String getReferenceContextContent() {
        return referenceContextContent;
    }

    public List<ChatRequestMessage> toChatMLMessages() {
        return List.of(new ChatRequestUserMessage(referenceContextContent));
    }

    public List<Content> toChatGeminiMessages() {
        return List.of(Content.builder().role("user").parts(List.of(Part.fromText(referenceContextContent))).build());
    }
}
