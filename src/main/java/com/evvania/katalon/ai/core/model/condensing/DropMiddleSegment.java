package com.evvania.katalon.ai.core.model.condensing;

import com.evvania.katalon.ai.core.model.llm.AssistantMessage;
import com.evvania.katalon.ai.core.model.llm.LlmMessage;
import com.evvania.katalon.ai.core.model.llm.UserMessage;

import java.util.List;

/**
 * Pairs left out between the pinned first pair and the recent pairs kept.
 */
public class DropMiddleSegment extends CondensedSegment {

    private final int pairsDropped;

    /**
     * The pairs fromIndex-toIndex, between the pinned pair and the first recent pair, are left out.
     */
    public DropMiddleSegment(int fromIndex, int toIndex, int pinnedFirstIndex, int recentFromIndex, int pairsDropped) {
        super(fromIndex, toIndex);
        this.pairsDropped = pairsDropped;
    }

    @Override
    public List<LlmMessage> toPayloadMessages() {
        return List.of(UserMessage.of(String.format(
                "[%d earlier turn(s), turns %d-%d, were left out to fit the context window.]", pairsDropped,
                getFromIndex() + 1, getToIndex() + 1)), AssistantMessage.of("[ACK]"));
    }
}
