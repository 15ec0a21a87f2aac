package com.evvania.katalon.ai.core.model.condensing;

import com.evvania.katalon.ai.core.model.llm.LlmMessage;

import java.util.List;

/**
 * A run of pairs of a conversation (indices into its valid pairs, both ends included) that is sent as
 * something shorter.
 */
public abstract class CondensedSegment {

    private final int fromIndex;

    private final int toIndex;

    protected CondensedSegment(int fromIndex, int toIndex) {
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
    }

    public int getFromIndex() {
        return fromIndex;
    }

    public int getToIndex() {
        return toIndex;
    }

    /**
     * The messages sent in place of the pairs; turn numbers are 1-based (pair 1 is turn 2).
     */
    public abstract List<LlmMessage> toPayloadMessages();
}
