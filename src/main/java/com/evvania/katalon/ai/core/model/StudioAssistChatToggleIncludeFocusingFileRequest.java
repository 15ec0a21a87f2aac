package com.evvania.katalon.ai.core.model;

/**
 * The chat page turns sending the file in view with each question on or off.
 */
public class StudioAssistChatToggleIncludeFocusingFileRequest {

    private boolean includeFocusingFile;

    public boolean isIncludeFocusingFile() {
        return includeFocusingFile;
    }
}
