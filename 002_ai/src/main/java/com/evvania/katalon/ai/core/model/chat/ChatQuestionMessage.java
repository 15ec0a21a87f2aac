package com.evvania.katalon.ai.core.model.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The user's question with the files attached to it.
 */
public class ChatQuestionMessage {

    private String messageId = UUID.randomUUID().toString();

    private String content;

    private List<StudioAssistChatAttachment> attachments = new ArrayList<>();

    public ChatQuestionMessage(String content) {
        this.content = content;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getContent() {
        return content;
    }

    public List<StudioAssistChatAttachment> getAttachments() {
        return attachments;
    }
}
