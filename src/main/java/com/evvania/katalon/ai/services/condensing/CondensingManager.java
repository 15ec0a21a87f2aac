/*
 * Condenses a chat history so it fits an estimated token budget before the next model call, and
 * also produces a condensed list of chat items for the same history. Each entry point first
 * extracts the request/response pairs and estimates their token use against a context window. If
 * the ratio exceeds the high-water mark, or condensing is forced, the middle pairs are replaced by
 * a drop-middle segment stored in the shared CondensingState. If the history is still too large,
 * or condensing is forced, the same range is sent to the LLM to be summarized. Segments in the
 * state, indexed by pair position, then decide which pairs are sent verbatim and which are
 * replaced by segment messages; status events and usage tracking report each outcome.
 */
package com.evvania.katalon.ai.services.condensing;

import com.katalon.tracking.constant.TrackingEventEnum;
import com.katalon.tracking.domain.model.TrackingRequest;
import com.katalon.tracking.service.ITrackingService;
import com.evvania.katalon.ai.core.model.agent.AgentMessage;
import com.evvania.katalon.ai.core.model.chat.ChatQuestionMessage;
import com.evvania.katalon.ai.core.model.chat.ChatResponseMessage;
import com.evvania.katalon.ai.core.model.chat.ResponseMessage;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAnswerMessage;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAnswerStatus;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatItem;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatPair;
import com.evvania.katalon.ai.core.model.chat.StudioAssistConversation;
import com.evvania.katalon.ai.core.model.condensing.CondensedSegment;
import com.evvania.katalon.ai.core.model.condensing.CondensingState;
import com.evvania.katalon.ai.core.model.condensing.DropMiddleSegment;
import com.evvania.katalon.ai.core.model.condensing.SummarizedSegment;
import com.evvania.katalon.ai.core.model.condensing.TokenBudgetConfig;
import com.evvania.katalon.ai.core.model.config.StudioAssistConfig;
import com.evvania.katalon.ai.core.model.exception.StudioAssistBaseException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistException;
import com.evvania.katalon.ai.core.model.llm.AssistantMessage;
import com.evvania.katalon.ai.core.model.llm.CompletionOptions;
import com.evvania.katalon.ai.core.model.llm.LlmMessage;
import com.evvania.katalon.ai.core.model.llm.SystemMessage;
import com.evvania.katalon.ai.core.model.llm.UserMessage;
import com.evvania.katalon.ai.core.model.tracking.CondensingTrackingData;
import com.evvania.katalon.ai.core.presentation.dto.ProcessingStatusDTO;
import com.evvania.katalon.ai.core.services.ICondensingManager;
import com.evvania.katalon.ai.core.services.ILlmService;
import com.evvania.katalon.ai.core.services.ILlmServiceFactory;
import com.evvania.katalon.ai.util.TokenEstimator;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Segments written into the caller's CondensingState persist across turns, so later calls extend
 * or replace them instead of starting over; pair indexes in segments refer to positions in the
 * list of valid pairs.
 */
@Creatable
public class CondensingManager implements ICondensingManager {

    private static final Logger logger = LoggerFactory.getLogger(CondensingManager.class);

    /**
     * Static and shared by every instance, so no more than two summarization calls run at once
     * across all conversations; daemon threads keep the pool from holding the JVM open.
     */
    private static final ExecutorService SUMMARIZATION_EXECUTOR = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "condensing-summarization");
        t.setDaemon(true);
        return t;
    });

    @Inject
    private ILlmServiceFactory llmServiceFactory;

    @Inject
    private IEventBroker eventBroker;

    @Inject
    private ITrackingService trackingService;

    /**
     * Supplies the high-water mark, recent-pair count, summarization temperature, timeout and
     * context-window multiplier used below; each instance has its own default-constructed copy.
     */
    private final TokenBudgetConfig budgetConfig = new TokenBudgetConfig();

    /**
     * The 400-character limit in this prompt matches MAX_SUMMARY_LENGTH, which is also enforced by
     * truncation after the reply arrives.
     */
    private static final String SUMMARIZATION_SYSTEM_PROMPT = "You are a conversation summarizer. "
            + "Your ONLY job is to produce a factual, concise bullet-point summary of the conversation turns provided below.\n\n"
            + "RULES:\n" + "- Output ONLY the bullet-point summary. No preamble, no commentary, "
            + "no \"Here is the summary\" prefix, no sign-off.\n"
            + "- Preserve: key technical decisions, code snippets, test case names, tool outputs, error messages, and action items.\n"
            + "- Omit: greetings, filler, acknowledgments, and redundant clarifications.\n"
            + "- Your response MUST be at most 400 characters. Be extremely concise.\n"
            + "- Start your response with a bullet character (\u2022).";

    private static final int MAX_SUMMARY_LENGTH = 400;

    /**
     * Condenses the state if needed and returns the messages to send. When the state holds
     * segments they shape the payload; otherwise the over-budget case falls back to an unsaved
     * truncation.
     */
    @Override
    public List<LlmMessage> onPreTurn(StudioAssistConversation conversation, CondensingState state,
            StudioAssistConfig llmConfig, boolean forceCondense) {
        List<StudioAssistChatPair> pairs = extractValidPairs(conversation);
        String conversationId = conversation.getConversationId();

        BudgetAssessment assessment = assessBudget(pairs, llmConfig);

        condenseConversation(pairs, state, llmConfig, conversationId, assessment, forceCondense);

        return buildPayloadFromSegments(pairs, state, assessment);
    }

    /**
     * Same assessment and condensing as onPreTurn, but returns chat items where each segment
     * becomes a single synthetic pair. With no segments the valid items are returned as they are,
     * including any items that are not pairs.
     */
    @Override
    public List<StudioAssistChatItem> condenseConversationItems(StudioAssistConversation conversation,
            CondensingState state, StudioAssistConfig config, boolean forceCondense) {
        List<StudioAssistChatPair> pairs = extractValidPairs(conversation);
        String conversationId = conversation.getConversationId();

        BudgetAssessment assessment = assessBudget(pairs, config);
        condenseConversation(pairs, state, config, conversationId, assessment, forceCondense);

        if (state != null && state.getSegments() != null && !state.getSegments().isEmpty()) {
            return buildFilteredChatItems(pairs, state);
        }

        return new ArrayList<>(conversation.getValidChatItems());
    }

    /**
     * Returns overBudget false whenever the context window is unknown (zero or negative), which
     * leaves condensing to the forceCondense flag alone. The verbatim payload is kept in the
     * result so the payload builders can reuse it without rebuilding it.
     */
    private BudgetAssessment assessBudget(List<StudioAssistChatPair> pairs, StudioAssistConfig llmConfig) {
        List<LlmMessage> fullPayload = buildVerbatimPayload(pairs);
        long estimatedTokens = TokenEstimator.estimateTokenCount(fullPayload);
        long contextWindow = getEstimatedContextWindow(llmConfig);

        if (contextWindow <= 0) {
            return new BudgetAssessment(fullPayload, estimatedTokens, contextWindow, 0.0, false);
        }

        double utilizationRatio = TokenEstimator.utilizationRatio(estimatedTokens, contextWindow);
        boolean overBudget = utilizationRatio > budgetConfig.getHighWaterMark();

        return new BudgetAssessment(fullPayload, estimatedTokens, contextWindow, utilizationRatio, overBudget);
    }

    private void condenseConversation(List<StudioAssistChatPair> pairs, CondensingState state,
            StudioAssistConfig llmConfig, String conversationId, BudgetAssessment assessment, boolean forceCondense) {
        // Unforced calls under budget leave the state unchanged.
        if (!forceCondense && !assessment.overBudget()) {
            return;
        }

        // A null result means there was no middle range to drop, or it is already covered by a
        // summary, so summarization is skipped as well.
        DropMiddleResult dropResult = applyDropMiddleStage(pairs, state, conversationId);
        if (dropResult == null) {
            return;
        }

        // This check is reached only when unforced and over budget, which implies a positive
        // context window, so the ratio is computed against a real window. A forced call always
        // goes on to summarization.
        if (!forceCondense && !isStillOverBudgetAfterDrop(pairs, state, assessment.contextWindow())) {
            dispatchStatus(conversationId, ProcessingStatusDTO.Status.CONDENSING_COMPLETED);
            trackCondensing("SUCCESS", pairs.size());
            return;
        }

        // Summarizes the range returned by the drop stage, which may be only the newly uncovered
        // tail or an earlier drop-middle segment being upgraded to a summary.
        applySummarizationStage(pairs, state, llmConfig, conversationId, dropResult.fromIndex(), dropResult.toIndex());
    }

    /**
     * The range kept verbatim is pair 0 plus the last recentPairsToKeep pairs; everything between
     * them is the candidate to drop. If recentPairsToKeep were 4 with 10 pairs, recentFromIndex is
     * 6 and pairs 1..5 are dropped. With 5 pairs the range is 1..0, which is empty, so null is
     * returned.
     */
    private DropMiddleResult applyDropMiddleStage(List<StudioAssistChatPair> pairs, CondensingState state,
            String conversationId) {
        int pairCount = pairs.size();
        int pinnedFirstIndex = 0;
        int recentFromIndex = pairCount - budgetConfig.getRecentPairsToKeep();

        int dropFromIndex = pinnedFirstIndex + 1;
        int dropToIndex = recentFromIndex - 1;

        if (dropFromIndex > dropToIndex) {
            return null;
        }

        // Returns the first segment in list order that overlaps the range, not necessarily the one
        // with the lowest index.
        CondensedSegment existingSegment = findExistingSegmentCovering(state, dropFromIndex, dropToIndex);

        // Skip past segments already covering the middle range; only the uncovered tail gets a new segment
        while (true) {
            // Drop-middle segments that overlap the new one are replaced, but summarized segments
            // are kept so an earlier summary is not lost.
            if (existingSegment == null) {
                int pairsDropped = dropToIndex - dropFromIndex + 1;
                DropMiddleSegment dropSegment = new DropMiddleSegment(dropFromIndex, dropToIndex, pinnedFirstIndex,
                        recentFromIndex, pairsDropped);
                state.getSegments().removeIf(s -> rangesOverlap(s, dropSegment) && !(s instanceof SummarizedSegment));
                state.getSegments().add(dropSegment);

                dispatchStatus(conversationId, ProcessingStatusDTO.Status.CONDENSING);
                return new DropMiddleResult(dropFromIndex, dropToIndex);
            }

            // An existing segment already reaches the end of the range. A summary needs no further
            // work; a drop-middle segment's range is returned so it can be summarized.
            if (existingSegment.getToIndex() >= dropToIndex) {
                if (existingSegment instanceof SummarizedSegment) {
                    return null;
                }
                return new DropMiddleResult(existingSegment.getFromIndex(), existingSegment.getToIndex());
            }

            // With 10 pairs, a range of 1..5 and an existing drop segment 1..3, the search moves
            // to 4..5; if nothing overlaps that, a new segment 4..5 with two dropped pairs is
            // created.
            dropFromIndex = existingSegment.getToIndex() + 1;
            if (dropFromIndex > dropToIndex) {
                if (existingSegment instanceof SummarizedSegment) {
                    return null;
                }
                return new DropMiddleResult(existingSegment.getFromIndex(), existingSegment.getToIndex());
            }
            existingSegment = findExistingSegmentCovering(state, dropFromIndex, dropToIndex);
        }
    }

    private boolean isStillOverBudgetAfterDrop(List<StudioAssistChatPair> pairs, CondensingState state,
            long contextWindow) {
        // Rebuilds the payload with the segment just added, so the estimate reflects the middle
        // pairs having been replaced.
        List<LlmMessage> postDropPayload = buildPayloadWithSegments(pairs, state);
        long postDropTokens = TokenEstimator.estimateTokenCount(postDropPayload);
        double postDropUtilization = TokenEstimator.utilizationRatio(postDropTokens, contextWindow);

        if (postDropUtilization > budgetConfig.getHighWaterMark()) {
            return true;
        }

        return false;
    }

    private void applySummarizationStage(List<StudioAssistChatPair> pairs, CondensingState state,
            StudioAssistConfig llmConfig, String conversationId, int dropFromIndex, int dropToIndex) {
        try {
            // The text sent for summarizing is taken from the original pairs, not from the segment
            // messages, so the model sees the full turns it replaces.
            String droppedText = extractPairsText(pairs, dropFromIndex, dropToIndex);
            String summaryContent = invokeSummarizationLlm(droppedText, llmConfig);

            // A null here also covers a timeout or an interrupt inside invokeSummarizationLlm. In
            // that case the drop-middle segment stays in the state, and the history is still
            // condensed without a summary.
            if (summaryContent == null || summaryContent.isBlank()) {
                logger.warn("Summarization returned empty for conversation {}; keeping drop-middle fallback",
                        conversationId);
                dispatchStatus(conversationId, ProcessingStatusDTO.Status.CONDENSING_FAILED);
                trackCondensing("FAILED", pairs.size());
                return;
            }

            // The reply is cut at 400 characters even if the model ignores the prompt's limit; the
            // cut may fall in the middle of a word or bullet.
            if (summaryContent.length() > MAX_SUMMARY_LENGTH) {
                summaryContent = summaryContent.substring(0, MAX_SUMMARY_LENGTH);
            }

            SummarizedSegment newSegment = new SummarizedSegment(dropFromIndex, dropToIndex, summaryContent);
            // The summary replaces every overlapping segment, including the drop-middle segment
            // added for the same range in this turn.
            state.getSegments().removeIf(s -> rangesOverlap(s, newSegment));
            state.getSegments().add(newSegment);

            dispatchStatus(conversationId, ProcessingStatusDTO.Status.CONDENSING_COMPLETED);
            trackCondensing("SUCCESS", pairs.size());

        } catch (Exception e) {
            logger.warn("Summarization failed for conversation {}; keeping drop-middle fallback", conversationId, e);
            dispatchStatus(conversationId, ProcessingStatusDTO.Status.CONDENSING_FAILED);
            trackCondensing("FAILED", pairs.size());
        }
    }

    private String invokeSummarizationLlm(String droppedPairsText, StudioAssistConfig llmConfig)
            throws StudioAssistBaseException {
        List<LlmMessage> summarizationMessages = List.of(SystemMessage.of(SUMMARIZATION_SYSTEM_PROMPT),
                UserMessage.of("Summarize the following conversation turns concisely, "
                        + "preserving key decisions, facts, and action items:\n\n" + droppedPairsText));

        // Only the temperature is set, so other completion options keep the builder's defaults.
        CompletionOptions options = CompletionOptions.builder().temperature(budgetConfig.getSummarizationTemperature())
                .build();

        ILlmService llmService = llmServiceFactory.createLlmService(llmConfig);

        // getChatCompletions throws a checked exception, which the supplier cannot declare, so it
        // is wrapped in a RuntimeException here and unwrapped below.
        CompletableFuture<AssistantMessage> future = CompletableFuture.supplyAsync(() -> {
            try {
                return llmService.getChatCompletions(summarizationMessages, options);
            } catch (StudioAssistBaseException e) {
                throw new RuntimeException(e);
            }
        }, SUMMARIZATION_EXECUTOR);

        try {
            // Waits at most the configured number of seconds; a null reply maps to a null summary.
            AssistantMessage result = future.get(budgetConfig.getCondensationTimeoutSeconds(), TimeUnit.SECONDS);
            return result != null ? result.getContent() : null;
        } catch (TimeoutException e) {
            future.cancel(true);
            logger.warn("Summarization timed out after {}s; falling back to drop-middle without summary",
                    budgetConfig.getCondensationTimeoutSeconds());
            return null;
        } catch (ExecutionException e) {
            // Unwrap the checked exception that the async task had to wrap
            Throwable cause;
            // Rethrows the original StudioAssistBaseException when the cause chain is
            // RuntimeException then StudioAssistBaseException; any other failure becomes a
            // StudioAssistException that carries the cause's message.
            if ((cause = e.getCause()) instanceof RuntimeException) {
                var re = (RuntimeException) cause;
                if ((cause = re.getCause()) instanceof StudioAssistBaseException) {
                    var sabe = (StudioAssistBaseException) cause;
                    throw sabe;
                }
            }
            throw new StudioAssistException(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see it, then reports the
            // interrupt as an empty summary.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private List<LlmMessage> buildPayloadFromSegments(List<StudioAssistChatPair> pairs, CondensingState state,
            BudgetAssessment assessment) {
        // A null or empty state means no condensing is stored, so the proactive path decides
        // whether to truncate.
        if (state != null && state.getSegments() != null && !state.getSegments().isEmpty()) {
            return buildPayloadWithSegments(pairs, state);
        }

        return buildProactivePayload(pairs, assessment);
    }

    /**
     * Walks the pairs in order. At the start of a segment it emits that segment's messages and
     * skips to the end of the segment; every uncovered pair is mapped verbatim. With segment 1..5
     * and 8 pairs the output is pair 0, the segment's messages, then pairs 6 and 7.
     */
    private List<LlmMessage> buildPayloadWithSegments(List<StudioAssistChatPair> pairs, CondensingState state) {
        TreeMap<Integer, CondensedSegment> segmentMap = buildSegmentMap(state, pairs.size());
        List<LlmMessage> messages = new ArrayList<>();
        int skipUntilAfter = -1;

        for (int pairIndex = 0; pairIndex < pairs.size(); pairIndex++) {
            if (pairIndex <= skipUntilAfter) {
                continue;
            }

            CondensedSegment covering = findCoveringSegment(segmentMap, pairIndex);
            if (covering != null) {
                messages.addAll(covering.toPayloadMessages());
                skipUntilAfter = covering.getToIndex();
            } else {
                messages.addAll(mapPairToLlmMessages(pairs.get(pairIndex)));
            }
        }

        return messages;
    }

    private List<LlmMessage> buildVerbatimPayload(List<StudioAssistChatPair> pairs) {
        List<LlmMessage> messages = new ArrayList<>();
        for (StudioAssistChatPair pair : pairs) {
            messages.addAll(mapPairToLlmMessages(pair));
        }
        return messages;
    }

    /**
     * Builds a truncated payload that is not stored in the state, so the next turn starts with no
     * segment. Under budget it returns the verbatim payload already built by assessBudget.
     */
    private List<LlmMessage> buildProactivePayload(List<StudioAssistChatPair> pairs, BudgetAssessment assessment) {
        if (!assessment.overBudget()) {
            return assessment.fullPayload().isEmpty() ? buildVerbatimPayload(pairs) : assessment.fullPayload();
        }

        int pairCount = pairs.size();
        int recentPairsToKeep = budgetConfig.getRecentPairsToKeep();
        // The floor of 1 keeps pair 0 from being counted among the recent pairs. With 3 pairs and
        // 4 to keep, recentFromIndex becomes 1, nothing is dropped, and the payload is verbatim.
        int recentFromIndex = Math.max(1, pairCount - recentPairsToKeep);

        List<LlmMessage> truncatedPayload = new ArrayList<>();

        truncatedPayload.addAll(mapPairToLlmMessages(pairs.get(0)));

        int droppedCount = recentFromIndex - 1;
        if (droppedCount > 0) {
            // With 10 pairs and 4 to keep, this marks pairs 1..5 as dropped (droppedCount 5); pair
            // 0 and pairs 6..9 are sent in full.
            DropMiddleSegment ephemeral = new DropMiddleSegment(1, recentFromIndex - 1, 0, recentFromIndex, droppedCount);
            truncatedPayload.addAll(ephemeral.toPayloadMessages());
        }

        for (int i = recentFromIndex; i < pairCount; i++) {
            truncatedPayload.addAll(mapPairToLlmMessages(pairs.get(i)));
        }

        return truncatedPayload;
    }

    /**
     * Clamps each segment to the existing pair range and keys it by its clamped start. A segment
     * that lies wholly outside the range is left out, and a segment with the same clamped start
     * replaces one added earlier.
     */
    private TreeMap<Integer, CondensedSegment> buildSegmentMap(CondensingState state, int pairCount) {
        TreeMap<Integer, CondensedSegment> segmentMap = new TreeMap<>();
        for (CondensedSegment segment : state.getSegments()) {
            int from = Math.max(0, segment.getFromIndex());
            int to = Math.min(pairCount - 1, segment.getToIndex());
            if (from <= to) {
                segmentMap.put(from, segment);
            }
        }
        return segmentMap;
    }

    /**
     * floorEntry finds the segment that starts at or before the index, and the toIndex check
     * confirms it still covers it. With segment 1..5, index 3 is covered but index 6 is not.
     */
    private CondensedSegment findCoveringSegment(TreeMap<Integer, CondensedSegment> segmentMap, int pairIndex) {
        Map.Entry<Integer, CondensedSegment> entry = segmentMap.floorEntry(pairIndex);
        if (entry != null && entry.getValue().getToIndex() >= pairIndex) {
            return entry.getValue();
        }
        return null;
    }

    /**
     * Yields zero, one or two messages: a request with null content and a blank or unrecognized
     * response are both left out.
     */
    private List<LlmMessage> mapPairToLlmMessages(StudioAssistChatPair pair) {
        List<LlmMessage> messages = new ArrayList<>(2);
        if (pair.getRequest() != null && pair.getRequest().getContent() != null) {
            messages.add(UserMessage.of(pair.getRequest().getContent()));
        }
        if (pair.getResponse() != null) {
            String responseContent = extractResponseContent(pair.getResponse());
            if (responseContent != null && !responseContent.isBlank()) {
                messages.add(AssistantMessage.of(responseContent));
            }
        }
        return messages;
    }

    /**
     * Response types other than these three yield null, so their assistant text never reaches the
     * payload or the summary input.
     */
    private String extractResponseContent(ResponseMessage response) {
        if (response instanceof StudioAssistChatAnswerMessage answer) {
            return answer.getFinalAnswer();
        } else if (response instanceof ChatResponseMessage chatMsg) {
            return chatMsg.getContent();
        } else if (response instanceof AgentMessage agentMsg) {
            var finalAnswer = agentMsg.getFinalAnswer();
            return finalAnswer != null ? finalAnswer.getFinalAnswer() : null;
        }
        return null;
    }

    /**
     * Ranges are inclusive on both ends; see rangesOverlap.
     */
    private CondensedSegment findExistingSegmentCovering(CondensingState state, int fromIndex, int toIndex) {
        for (CondensedSegment seg : state.getSegments()) {
            if (rangesOverlap(seg, fromIndex, toIndex)) {
                return seg;
            }
        }
        return null;
    }

    /**
     * Turn labels are 1-based, so pair index 4 is written as "--- Turn 5 ---". The indexes are
     * clamped so an out-of-range segment cannot cause an index error.
     */
    private String extractPairsText(List<StudioAssistChatPair> pairs, int fromIndex, int toIndex) {
        StringBuilder sb = new StringBuilder();
        int safeFrom = Math.max(0, fromIndex);
        int safeTo = Math.min(pairs.size() - 1, toIndex);

        for (int i = safeFrom; i <= safeTo; i++) {
            StudioAssistChatPair pair = pairs.get(i);
            sb.append("--- Turn ").append(i + 1).append(" ---\n");

            if (pair.getRequest() != null && pair.getRequest().getContent() != null) {
                sb.append("User: ").append(pair.getRequest().getContent()).append("\n");
            }

            if (pair.getResponse() != null) {
                String content = extractResponseContent(pair.getResponse());
                if (content != null && !content.isBlank()) {
                    sb.append("Assistant: ").append(content).append("\n");
                }
            }

            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Non-pair chat items are skipped, so every segment index counts only pairs.
     */
    private List<StudioAssistChatPair> extractValidPairs(StudioAssistConversation conversation) {
        List<StudioAssistChatItem> validItems = conversation.getValidChatItems();
        List<StudioAssistChatPair> pairs = new ArrayList<>();
        for (StudioAssistChatItem item : validItems) {
            if (item instanceof StudioAssistChatPair pair) {
                pairs.add(pair);
            }
        }
        return pairs;
    }

    /**
     * Does nothing when no broker was injected; otherwise posts on the fixed topic listeners
     * subscribe to for condensing status.
     */
    private void dispatchStatus(String conversationId, ProcessingStatusDTO.Status status) {
        if (eventBroker == null) {
            return;
        }
        ProcessingStatusDTO statusDTO = new ProcessingStatusDTO(status, conversationId, null);
        eventBroker.post("ON_CONDENSING_STATUS_UPDATED", statusDTO);
    }

    /**
     * A configured context window takes precedence; otherwise one is estimated from the maximum
     * output tokens and the multiplier. A missing config or an error yields 0, which turns off
     * budget-driven condensing.
     */
    private long getEstimatedContextWindow(StudioAssistConfig llmConfig) {
        try {
            if (llmConfig == null) {
                return 0;
            }
            int contextWindowTokens = llmConfig.getContextWindowTokens();
            if (contextWindowTokens > 0) {
                return contextWindowTokens;
            }
            int maxOutputTokens = llmConfig.getMaxToken();
            return TokenEstimator.estimateContextWindow(maxOutputTokens, budgetConfig.getContextWindowMultiplier());
        } catch (Exception e) {
            logger.warn("Failed to estimate context window; condensation disabled for this turn", e);
            return 0;
        }
    }

    /**
     * Inclusive overlap test: 1..3 and 3..5 overlap, while 1..3 and 4..5 do not.
     */
    private boolean rangesOverlap(CondensedSegment a, CondensedSegment b) {
        return a.getFromIndex() <= b.getToIndex() && b.getFromIndex() <= a.getToIndex();
    }

    private boolean rangesOverlap(CondensedSegment seg, int fromIndex, int toIndex) {
        return seg.getFromIndex() <= toIndex && fromIndex <= seg.getToIndex();
    }

    private record BudgetAssessment(List<LlmMessage> fullPayload, long estimatedTokens, long contextWindow,
            double utilizationRatio, boolean overBudget) {
    }

    private record DropMiddleResult(int fromIndex, int toIndex) {
    }

    /**
     * Mirrors buildPayloadWithSegments but emits chat items: each segment becomes one synthetic
     * pair and uncovered pairs are kept as they are.
     */
    private List<StudioAssistChatItem> buildFilteredChatItems(List<StudioAssistChatPair> pairs, CondensingState state) {
        TreeMap<Integer, CondensedSegment> segmentMap = buildSegmentMap(state, pairs.size());
        List<StudioAssistChatItem> filtered = new ArrayList<>();
        int skipUntilAfter = -1;

        for (int pairIndex = 0; pairIndex < pairs.size(); pairIndex++) {
            if (pairIndex <= skipUntilAfter) {
                continue;
            }

            CondensedSegment covering = findCoveringSegment(segmentMap, pairIndex);
            if (covering != null) {
                filtered.add(createSyntheticPair(covering));
                skipUntilAfter = covering.getToIndex();
            } else {
                filtered.add(pairs.get(pairIndex));
            }
        }

        return filtered;
    }

    /**
     * Uses the first user message and the first assistant message of the segment's payload, with
     * fixed placeholder texts when either is missing. The answer is marked COMPLETED.
     */
    private StudioAssistChatPair createSyntheticPair(CondensedSegment segment) {
        List<LlmMessage> payloadMessages = segment.toPayloadMessages();

        String userContent = payloadMessages.stream().filter(UserMessage.class::isInstance)
                .map(m -> ((UserMessage) m).getContent()).findFirst().orElse("[Earlier conversation turns condensed]");

        String assistantContent = payloadMessages.stream().filter(AssistantMessage.class::isInstance)
                .map(m -> ((AssistantMessage) m).getContent()).findFirst().orElse("[ACK]");

        ChatQuestionMessage request = new ChatQuestionMessage(userContent);

        StudioAssistChatAnswerMessage response = new StudioAssistChatAnswerMessage();
        response.setFinalAnswer(assistantContent);
        response.setStatus(StudioAssistChatAnswerStatus.COMPLETED);

        return new StudioAssistChatPair(request, response, List.of(), true);
    }

    /**
     * conversationLength is the number of valid pairs, not the total number of chat items.
     * Tracking errors are logged and swallowed so they never affect condensing.
     */
    private void trackCondensing(String status, int conversationLength) {
        if (trackingService == null) {
            return;
        }
        try {
            trackingService.trackUsage(
                    TrackingRequest.builder()
                            .event(TrackingEventEnum.KATALON_STUDIO_USED)
                            .action("studioassist_condensing")
                            .trackingData(CondensingTrackingData.builder()
                                    .status(status)
                                    .conversationLength(conversationLength)
                                    .build())
                            .build()
            );
        } catch (Exception e) {
            logger.warn("Failed to track condensing event", e);
        }
    }
}
