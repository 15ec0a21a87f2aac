package com.evvania.katalon.ai.core.model;

/**
 * The chat page asks to attach files of the computer; the files are picked in the file dialog.
 */
public class StudioAssistChatAttachFileRequest {
}
