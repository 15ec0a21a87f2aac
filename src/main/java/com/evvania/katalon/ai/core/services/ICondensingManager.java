/*
 * Keeps a conversation's history within the model's context window, working on the conversation
 * together with its CondensingState.
 */
package com.evvania.katalon.ai.core.services;

import com.evvania.katalon.ai.core.model.chat.StudioAssistChatItem;
import com.evvania.katalon.ai.core.model.chat.StudioAssistConversation;
import com.evvania.katalon.ai.core.model.condensing.CondensingState;
import com.evvania.katalon.ai.core.model.config.StudioAssistConfig;
import com.evvania.katalon.ai.core.model.llm.LlmMessage;

import java.util.List;

/**
 * Keeps a conversation's history within the model's context window (drop the middle, then summarize it).
 */
public interface ICondensingManager {
    /**
     * Called before a turn; returns the messages to send, condensed first when the history needs
     * it or when forceCondense is true.
     */
    List<LlmMessage> onPreTurn(StudioAssistConversation conversation, CondensingState state,
            StudioAssistConfig llmConfig, boolean forceCondense);

    /**
     * Like onPreTurn, but yields the conversation's chat items instead of model messages.
     */
    List<StudioAssistChatItem> condenseConversationItems(StudioAssistConversation conversation,
            CondensingState state, StudioAssistConfig config, boolean forceCondense);
}
