/*
 * Keeps a conversation's items in a bounded queue, in insertion order; getValidChatItems walks
 * that order and keeps only the items marked valid.
 */
package com.evvania.katalon.ai.core.model.chat;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * A conversation: its id and its items, oldest first.
 */
public class StudioAssistConversation {

    private static final int DEFAULT_CAPACITY = 100;

    private String conversationId = UUID.randomUUID().toString();

    /**
     * Bounded at 100 items: once the queue is full, add throws IllegalStateException, offer
     * returns false and put blocks.
     */
    private ArrayBlockingQueue<StudioAssistChatItem> messages = new ArrayBlockingQueue<>(DEFAULT_CAPACITY);

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public ArrayBlockingQueue<StudioAssistChatItem> getMessages() {
        return messages;
    }

    /**
     * Replaces the whole queue, whose capacity may differ from 100.
     */
    public void setMessages(ArrayBlockingQueue<StudioAssistChatItem> messages) {
        this.messages = messages;
    }

    /**
     * Stream.toList returns a new unmodifiable snapshot, so later changes to the queue do not show
     * in it.
     */
    public List<StudioAssistChatItem> getValidChatItems() {
        return messages.stream().filter(StudioAssistChatItem::isValidForConversationHistory).toList();
    }
}
