/*
 * Replaces a summarized run of pairs with a user message holding the summary, followed by a fixed
 * "[ACK]" assistant reply.
 */
package com.evvania.katalon.ai.core.model.condensing;

import com.evvania.katalon.ai.core.model.llm.AssistantMessage;
import com.evvania.katalon.ai.core.model.llm.LlmMessage;
import com.evvania.katalon.ai.core.model.llm.UserMessage;

import java.util.List;

/**
 * Pairs replaced by the model's summary of them.
 */
public class SummarizedSegment extends CondensedSegment {

    private final String summary;

    public SummarizedSegment(int fromIndex, int toIndex, String summary) {
        super(fromIndex, toIndex);
        this.summary = summary;
    }

    @Override
    public List<LlmMessage> toPayloadMessages() {
        // The +1 turns 0-based indices into displayed numbers: fromIndex 0 and toIndex 2 give
        // "[Summary of earlier turns 1-3]", then a newline and the summary text.
        return List.of(UserMessage.of(String.format("[Summary of earlier turns %d-%d]\n%s", getFromIndex() + 1,
                getToIndex() + 1, summary)), AssistantMessage.of("[ACK]"));
    }
}
