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

    /**
     * A question under the id it already has (e.g. the chat page's), with its attachments (none for null).
     */
    protected ChatQuestionMessage(String messageId, String content, List<StudioAssistChatAttachment> attachments) {
        this.messageId = messageId;
        this.content = content;
        if (attachments != null) {
            this.attachments.addAll(attachments);
        }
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
