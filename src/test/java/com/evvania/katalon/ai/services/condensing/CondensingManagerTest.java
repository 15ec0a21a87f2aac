/*
 * Drives the condensing manager that AiFixture registers through onPreTurn and
 * condenseConversationItems. The conversations come from AiFixture histories, and the OpenAI
 * configs vary only the context window, so each window size reaches a different branch. The first
 * test shows three things: a large window cuts nothing, a conversation with no middle records no
 * segment, and a tighter window drops turns 2-6 with no LLM request. The second test shows that a
 * still smaller window summarizes those turns through the LLM and does not ask again on the next
 * turn. It also shows that a failed summary request keeps the drop. Within a test, a
 * CondensingState passed to several calls carries its segments from one call to the next.
 */
package com.evvania.katalon.ai.services.condensing;

import static org.junit.jupiter.api.Assertions.*;

import com.evvania.katalon.ai.core.model.chat.StudioAssistChatItem;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatPair;
import com.evvania.katalon.ai.core.model.chat.StudioAssistConversation;
import com.evvania.katalon.ai.core.model.condensing.CondensingState;
import com.evvania.katalon.ai.core.model.condensing.DropMiddleSegment;
import com.evvania.katalon.ai.core.model.condensing.SummarizedSegment;
import com.evvania.katalon.ai.core.model.config.OpenAIConfig;
import com.evvania.katalon.ai.core.model.llm.LlmMessage;
import com.evvania.katalon.ai.core.presentation.dto.ProcessingStatusDTO;
import com.evvania.katalon.ai.core.services.ICondensingManager;
import com.evvania.katalon.ai.services.AiFixture;
import com.katalon.tracking.service.ITrackingService;
import com.katalon.tracking.service.TrackingService;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.junit.jupiter.api.Test;

/**
 * Condensing through the registered ICondensingManager: 10 pairs of about 118 tokens each (1180 in all).
 */
class CondensingManagerTest {

    private static StudioAssistConversation conversation(int pairs) {
        StudioAssistConversation conversation = new StudioAssistConversation();
        List<StudioAssistChatItem> history = AiFixture.history(pairs, 200);
        // The queue's capacity equals the history size, so it holds every fixture item in its
        // original order and has no room for more.
        conversation.setMessages(new ArrayBlockingQueue<>(history.size(), false, history));
        return conversation;
    }

    private static OpenAIConfig window(int tokens) throws Exception {
        OpenAIConfig config = AiFixture.openAiConfig();
        config.setContextWindowTokens(tokens);
        return config;
    }

    private static String text(List<LlmMessage> payload) {
        // Joins every message's content with newlines, so an assertion can search the whole
        // payload as one string.
        return String.join("\n", payload.stream().map(LlmMessage::getContent).toList());
    }

    @Test
    void dropsTheMiddleOnlyWhenOverBudgetAndThereIsAMiddle() throws Exception {
        ICondensingManager manager = AiFixture.start().get(ICondensingManager.class);
        CondensingState state = new CondensingState();

        List<LlmMessage> verbatim = manager.onPreTurn(conversation(10), state, window(2000), false);
        // A 2000-token window is larger than the 1180 tokens of 10 pairs, so all 20 messages come
        // back, two per pair.
        assertEquals(20, verbatim.size());
        assertTrue(state.getSegments().isEmpty());

        manager.onPreTurn(conversation(5), state, window(100), true);
        // Because the list is still empty here, the get(0) below reads the segment made by the
        // 10-pair call that follows.
        assertTrue(state.getSegments().isEmpty(), "5 pairs: the first and 4 recent ones, no middle");

        // The LLM request count is taken before the call, so the drop can be shown to send no
        // request.
        int requests = AiFixture.llm.getRequests().size();
        StudioAssistConversation conversation = conversation(10);
        List<LlmMessage> dropped = manager.onPreTurn(conversation, state, window(1300), false);
        // Runs of ten or more x or y characters are printed as "...", so the payload stays
        // readable.
        System.out.println("drop-middle payload: " + text(dropped).replaceAll("[xy]{10,}", "..."));
        DropMiddleSegment segment = (DropMiddleSegment) state.getSegments().get(0);
        // Indexes 1 to 5 are zero-based pairs, shown as turns 2-6 in the marker text; pair 0 and
        // the four most recent pairs 6-9 stay.
        assertEquals(List.of(1, 5), List.of(segment.getFromIndex(), segment.getToIndex()));
        // The 12 messages are 2 for the first pair, 2 for the marker and 8 for the four recent
        // pairs.
        assertEquals(12, dropped.size());
        assertTrue(text(dropped).contains("[5 earlier turn(s), turns 2-6, were left out"));
        assertEquals(requests, AiFixture.llm.getRequests().size(), "no summary asked for");
        // The match also requires this conversation's id, so a status event from another call
        // cannot satisfy it.
        assertTrue(AiFixture.eventData("ON_CONDENSING_STATUS_UPDATED").stream()
                .anyMatch(s -> ((ProcessingStatusDTO) s).getStatus() == ProcessingStatusDTO.Status.CONDENSING_COMPLETED
                        && conversation.getConversationId().equals(((ProcessingStatusDTO) s).getConversationId())));

        // With the same state, the item view holds 6 entries: the first pair, the marker pair at
        // index 1, and the four recent pairs.
        List<StudioAssistChatItem> items = manager.condenseConversationItems(conversation, state, window(1300), false);
        assertEquals(6, items.size());
        assertTrue(((StudioAssistChatPair) items.get(1)).getRequest().getContent().startsWith("[5 earlier turn(s)"));
    }

    @Test
    void summarizesThroughTheLlmWhenTheDropIsNotEnough() throws Exception {
        ICondensingManager manager = AiFixture.start().get(ICondensingManager.class);
        CondensingState state = new CondensingState();
        // At 700 tokens, dropping the middle does not bring the payload under budget, so the same
        // range 1-5 is summarized through the LLM instead.
        List<LlmMessage> payload = manager.onPreTurn(conversation(10), state, window(700), false);
        System.out.println("summarized payload: " + text(payload).replaceAll("[xy]{10,}", "..."));
        SummarizedSegment summary = (SummarizedSegment) state.getSegments().get(0);
        assertEquals(1, state.getSegments().size());
        assertEquals(List.of(1, 5), List.of(summary.getFromIndex(), summary.getToIndex()));
        String summaryText = summary.toPayloadMessages().get(0).getContent();
        assertTrue(summaryText.startsWith("[Summary of earlier turns 2-6]\n\u2022 Question 2 about test case TC2"));
        assertTrue(summaryText.contains("\u2022 Question 6 about test case TC6"));
        assertTrue(text(payload).contains("[Summary of earlier turns 2-6]"));
        // The tracked event is matched as text; conversationLength 10 is the number of pairs in
        // the conversation.
        assertTrue(((TrackingService) AiFixture.start().get(ITrackingService.class)).getTrackedEvents().stream()
                .anyMatch(e -> e.contains("studioassist_condensing") && e.contains("\"status\":\"SUCCESS\"")
                        && e.contains("\"conversationLength\":10")));

        int requests = AiFixture.llm.getRequests().size();
        // The state already holds the summary segment, so this turn reuses it.
        manager.onPreTurn(conversation(10), state, window(700), false);
        assertEquals(requests, AiFixture.llm.getRequests().size(), "a summary is never summarized again");

        // After the LLM fixture's context tokens are set to 50, the summary request fails. A fresh
        // state keeps the earlier summary from being reused.
        AiFixture.llm.setContextTokens(50);
        CondensingState failed = new CondensingState();
        StudioAssistConversation refused = conversation(10);
        manager.onPreTurn(refused, failed, window(700), false);
        assertInstanceOf(DropMiddleSegment.class, failed.getSegments().get(0), "the drop stays when the summary fails");
        assertTrue(AiFixture.eventData("ON_CONDENSING_STATUS_UPDATED").stream()
                .anyMatch(s -> ((ProcessingStatusDTO) s).getStatus() == ProcessingStatusDTO.Status.CONDENSING_FAILED
                        && refused.getConversationId().equals(((ProcessingStatusDTO) s).getConversationId())));
    }
}
