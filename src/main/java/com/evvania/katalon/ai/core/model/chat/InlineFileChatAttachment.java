package com.evvania.katalon.ai.core.model.chat;

import com.evvania.katalon.ai.core.model.llm.InlineFileInput;

/**
 * A file that goes to the model inline as it is (a PDF, a spreadsheet).
 */
public class InlineFileChatAttachment extends StudioAssistChatAttachment {

    private InlineFileInput fileInput;

    public InlineFileChatAttachment(String filePath, InlineFileInput fileInput) {
        super(filePath);
        this.fileInput = fileInput;
    }

    public InlineFileInput getFileInput() {
        return fileInput;
    }
}
