/*
 * The tracking record of one conversation's condensing, filled in through a builder; a field the
 * builder never sets stays null or 0.
 */
package com.evvania.katalon.ai.core.model.tracking;

import com.katalon.tracking.domain.model.TrackingData;

/**
 * How a condensing of a conversation ended (SUCCESS, FAILED) and how many pairs it had.
 */
public class CondensingTrackingData extends TrackingData {

    /**
     * A plain string, so the builder accepts any value, not only SUCCESS or FAILED.
     */
    private String status;

    /**
     * The number of pairs in the conversation; 0 when the builder never sets it.
     */
    private int conversationLength;

    public static Builder builder() {
        return new Builder();
    }

    public String getStatus() {
        return status;
    }

    public int getConversationLength() {
        return conversationLength;
    }

    public static class Builder {
        private final CondensingTrackingData data = new CondensingTrackingData();

        public Builder status(String status) {
            data.status = status;
            return this;
        }

        public Builder conversationLength(int conversationLength) {
            data.conversationLength = conversationLength;
            return this;
        }

        /**
         * Hands out the builder's own instance rather than a copy.
         */
        public CondensingTrackingData build() {
            return data;
        }
    }
}
