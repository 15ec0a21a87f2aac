package com.evvania.katalon.ai.core.model.chat;

/**
 * A project item attached by reference: the model is told of it rather than given a copy to keep.
 */
public class ReferenceChatAttachment extends StudioAssistChatAttachment {

    public ReferenceChatAttachment(String filePath) {
        super(filePath);
    }
}
