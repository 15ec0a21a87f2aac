/*
 * Tracks one conversation as a random UUID plus a bounded queue of chat items, with fairness
 * chosen by the caller. Items are added through add, which throws IllegalStateException when the
 * queue is full, so callers grow capacity with increaseQueueSize, which copies the existing items
 * into a larger queue. reset swaps in a new id and empties the history.
 */
package com.evvania.katalon.ai.core.model;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudioAssistConversation {
	private final Logger logger = LoggerFactory.getLogger(StudioAssistConversation.class);

    private String conversationId;
    private ArrayBlockingQueue<StudioAssistChatItem> chatHistory;
    
    public StudioAssistConversation(int queueCapacity, boolean fair) {
    	conversationId = UUID.randomUUID().toString();
    	chatHistory = new ArrayBlockingQueue<>(queueCapacity, fair);
    }
    
    public String getConversationId() {
		return conversationId;
	}

    public ArrayBlockingQueue<StudioAssistChatItem> getChatHistory() {
		return chatHistory;
	}
    
    public String reset() {
    	conversationId = UUID.randomUUID().toString();
    	chatHistory.clear();
    	return conversationId;
    }

    public void increaseQueueSize(int expandSize, boolean fair) {
    	int currentQueueSize = chatHistory.size();
    	// New capacity is the current size plus expandSize, with items copied in order; size 10
    	// with expandSize 5 gives capacity 15. Anyone holding the old queue from getChatHistory
    	// keeps the old instance.
    	chatHistory = new ArrayBlockingQueue<>(currentQueueSize + expandSize, fair, chatHistory);
    	logger.debug("The chat history queue capacity is full %s, expand the queue to %s".formatted(
				currentQueueSize, chatHistory.size() + chatHistory.remainingCapacity()));
    }
    
    public boolean addChatItemIntoHistory(StudioAssistChatItem chatItem) {
    	// add throws IllegalStateException when the queue is full instead of returning false.
    	return chatHistory.add(chatItem);
    }
    
    public List<StudioAssistChatItem> getValidChatItems() {
    	return chatHistory.stream()
    			.filter(StudioAssistChatItem::isValidForConversationHistory)
    			.collect(Collectors.toList());
    }
}
