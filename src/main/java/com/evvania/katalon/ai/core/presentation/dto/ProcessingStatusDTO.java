/*
 * Tells the chat page how the condensing of one conversation is going.
 */
package com.evvania.katalon.ai.core.presentation.dto;

/**
 * A conversation's processing step for the chat page (condensing its history).
 */
public class ProcessingStatusDTO {

    /**
     * CONDENSING marks a condensing in progress; the other two constants tell how it ended.
     */
    public enum Status {
        CONDENSING, CONDENSING_COMPLETED, CONDENSING_FAILED
    }

    private final Status status;

    /**
     * Tells which conversation this status belongs to, so the page can update only that one.
     */
    private final String conversationId;

    public ProcessingStatusDTO(Status status, String conversationId, String message) {
        this.status = status;
        this.conversationId = conversationId;
    }

    public Status getStatus() {
        return status;
    }

    public String getConversationId() {
        return conversationId;
    }
}
