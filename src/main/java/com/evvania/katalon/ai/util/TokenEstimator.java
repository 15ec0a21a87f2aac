package com.evvania.katalon.ai.util;

import com.evvania.katalon.ai.core.model.llm.AssistantMessage;
import com.evvania.katalon.ai.core.model.llm.CompositeUserMessage;
import com.evvania.katalon.ai.core.model.llm.LlmMessage;
import com.evvania.katalon.ai.core.model.llm.ToolCall;

import java.util.List;

/**
 * Estimates tokens without the model's tokenizer: about four characters a token, a few tokens of overhead a
 * message, a fixed cost an inline image or file.
 */
public class TokenEstimator {

    private static final double CHARS_PER_TOKEN = 4.0;

    private static final int TOKENS_PER_MESSAGE = 4;

    private static final int TOKENS_PER_INLINE_INPUT = 850;

    private TokenEstimator() {
    }

    public static long estimateTokenCount(List<LlmMessage> messages) {
        long tokens = 0;
        for (LlmMessage message : messages) {
            tokens += TOKENS_PER_MESSAGE + estimateTokenCount(message.getContent());
            if (message instanceof AssistantMessage assistant) {
                for (ToolCall call : assistant.getToolCalls()) {
                    tokens += estimateTokenCount(call.getName()) + estimateTokenCount(call.getArguments())
                            + estimateTokenCount(call.getOutput());
                }
            } else if (message instanceof CompositeUserMessage composite) {
                tokens += (long) TOKENS_PER_INLINE_INPUT
                        * (composite.getImageInputs().size() + composite.getFileInputs().size());
            }
        }
        return tokens;
    }

    public static long estimateTokenCount(String text) {
        return text == null ? 0 : (long) Math.ceil(text.length() / CHARS_PER_TOKEN);
    }

    /**
     * The part of the window the tokens fill, e.g. 3000 of 4000 gives 0.75.
     */
    public static double utilizationRatio(long tokens, long contextWindow) {
        return contextWindow <= 0 ? 0.0 : (double) tokens / contextWindow;
    }

    /**
     * A window from the most tokens an answer may take, e.g. 1000 with multiplier 8 gives 8000; 0 when the
     * answer size is unknown.
     */
    public static long estimateContextWindow(int maxOutputTokens, double multiplier) {
        return maxOutputTokens <= 0 ? 0 : (long) (maxOutputTokens * multiplier);
    }
}
