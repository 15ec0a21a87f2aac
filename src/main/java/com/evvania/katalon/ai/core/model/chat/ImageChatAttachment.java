package com.evvania.katalon.ai.core.model.chat;

import com.evvania.katalon.ai.core.model.llm.InlineImageInput;

/**
 * An image (a screenshot) attached to a question; it goes to the model inline.
 */
public class ImageChatAttachment extends StudioAssistChatAttachment {

    private InlineImageInput imageInput;

    public ImageChatAttachment(String filePath, InlineImageInput imageInput) {
        super(filePath);
        this.imageInput = imageInput;
    }

    public InlineImageInput getImageInput() {
        return imageInput;
    }
}
