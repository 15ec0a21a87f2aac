package com.evvania.katalon.ai.core.model.chat;

/**
 * An item of a conversation's history.
 */
public abstract class StudioAssistChatItem {

    public abstract boolean isValidForConversationHistory();
}
