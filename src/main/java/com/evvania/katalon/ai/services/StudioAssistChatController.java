/*
 * Runs the ask-mode chat against the assistant service and forwards the chat's usage events to
 * tracking. A controller holds one current conversation and its condensing state. askQuestion
 * sends the conversation's valid items as history, and appendToConversation later stores the
 * question with its answer, its accept flag and the workspace context captured when it was asked.
 * retryQuestion and getFollowUpQuestions both go through askQuestion, and cleanUpConversation
 * swaps in a fresh conversation and condensing state. Each track method funnels into one private
 * helper that wraps the data in a tracking request.
 */
package com.evvania.katalon.ai.services;

import com.evvania.katalon.ai.core.constant.StudioAssistTrackingKeyEnum;
import com.evvania.katalon.ai.core.context.IAgentSessionContext;
import com.evvania.katalon.ai.core.controller.IStudioAssistChatController;
import com.evvania.katalon.ai.core.dto.StudioAssistChatRateConversationRequest;
import com.evvania.katalon.ai.core.model.ChatMode;
import com.evvania.katalon.ai.core.model.StudioAssistChatAnswerMessageFuture;
import com.evvania.katalon.ai.core.model.StudioAssistChatQuestionMessage;
import com.evvania.katalon.ai.core.model.StudioAssistFunctionAvailability;
import com.evvania.katalon.ai.core.model.agent.AgentConversation;
import com.evvania.katalon.ai.core.model.agent.McpServerConnectionStatus;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAnswerMessage;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAttachment;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatItem;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatPair;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatReferenceContextMessage;
import com.evvania.katalon.ai.core.model.chat.StudioAssistConversation;
import com.evvania.katalon.ai.core.model.condensing.CondensingState;
import com.evvania.katalon.ai.core.model.exception.StudioAssistConfigUnavailableException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistDisabledException;
import com.evvania.katalon.ai.core.model.prompt.PromptType;
import com.evvania.katalon.ai.core.model.tracking.StudioAssistChatTrackingData;
import com.evvania.katalon.ai.core.services.IStudioAssistService;
import com.katalon.tracking.constant.TrackingEventEnum;
import com.katalon.tracking.domain.model.TrackingRequest;
import com.katalon.tracking.service.ITrackingService;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The chat's ask mode over the assistant service: one conversation at a time, whose accepted question-answer
 * pairs go with the next questions as history (a rejected pair stays in it but is not sent), condensed when it
 * grows long; and what the chat tracks, handed to the tracking service.
 */
@Creatable
public class StudioAssistChatController implements IStudioAssistChatController {

    private static final Logger logger = LoggerFactory.getLogger(StudioAssistChatController.class);

    /**
     * getFollowUpQuestions sends this as the question text, under the id of the question being
     * followed up.
     */
    private static final String FOLLOW_UP_QUESTION_PROMPT = "Based on your last answer, list out 2 follow up questions relating to Katalon to deep dive into it. Output them in the \"suggestedQuestions\" field without explaining into \"finalAnswer\".";

    @Inject
    private IStudioAssistService studioAssistService;

    @Inject
    private ITrackingService trackingService;

    /**
     * Volatile so that a conversation replaced by cleanUpConversation is seen at once by threads
     * asking or appending.
     */
    private volatile StudioAssistConversation conversation = new StudioAssistConversation();

    /**
     * Passed with every send and replaced together with the conversation, so condensing starts
     * over for a new conversation.
     */
    private volatile CondensingState condensingState = new CondensingState();

    /** The workspace context each question was asked with, kept with it once its answer is accepted or not. */
    private final Map<String, List<StudioAssistChatReferenceContextMessage>> referenceContexts = new ConcurrentHashMap<>();

    @Override
    public StudioAssistChatAnswerMessageFuture askQuestion(
            List<StudioAssistChatReferenceContextMessage> contexts, StudioAssistChatQuestionMessage question) {
        // Contexts wait under the question's message id until appendToConversation takes them; a
        // null (as for follow-ups) stores nothing and leaves any entry for that id in place.
        if (contexts != null) {
            referenceContexts.put(question.getMessageId(), contexts);
        }
        // The id is read once, so the send and the cancel callback use the same id even if the
        // conversation is replaced meanwhile.
        String conversationId = conversation.getConversationId();
        return new StudioAssistChatAnswerMessageFuture(conversationId, question.getMessageId(),
                studioAssistService.sendMessage(PromptType.CHATBOT, conversation.getValidChatItems(), question, null,
                        List.of(), conversationId, condensingState),
                () -> studioAssistService.cancelChatService(conversationId));
    }

    /**
     * The question's earlier pair leaves the conversation and its files are sent whole again.
     */
    @Override
    public StudioAssistChatAnswerMessageFuture retryQuestion(
            List<StudioAssistChatReferenceContextMessage> contexts, StudioAssistChatQuestionMessage question) {
        // Removing every pair with this message id before askQuestion reads the valid items keeps
        // the old answer out of the history sent with the retry.
        conversation.getMessages().removeIf(item -> item instanceof StudioAssistChatPair pair
                && question.getMessageId().equals(pair.getRequest().getMessageId()));
        studioAssistService.removeAttachmentContextEntries(conversation.getConversationId(),
                question.getAttachments().stream().map(StudioAssistChatAttachment::getFilePath).toList());
        return askQuestion(contexts, question);
    }

    @Override
    public StudioAssistChatAnswerMessageFuture getFollowUpQuestions(String conversationId, String questionMsgId) {
        // Passing null contexts leaves referenceContexts untouched for this id.
        return askQuestion(null,
                new StudioAssistChatQuestionMessage(conversationId, questionMsgId, FOLLOW_UP_QUESTION_PROMPT, null));
    }

    /**
     * The oldest item goes when the conversation is full.
     */
    @Override
    public void appendToConversation(StudioAssistChatQuestionMessage question, StudioAssistChatAnswerMessage answer,
            boolean accepted) {
        // Removing the entry hands its contexts to the pair and keeps the map from growing; a
        // question asked without contexts gets an empty list.
        List<StudioAssistChatReferenceContextMessage> contexts = referenceContexts.remove(question.getMessageId());
        StudioAssistChatPair pair = new StudioAssistChatPair(question, answer, contexts != null ? contexts : List.of(),
                accepted);
        ArrayBlockingQueue<StudioAssistChatItem> messages = conversation.getMessages();
        // Locking the queue makes offer-then-poll one step against other appenders; for example,
        // with a capacity of 10 and 10 items, one poll frees a slot and the offer succeeds.
        synchronized (messages) {
            while (!messages.offer(pair)) {
                messages.poll();
            }
        }
    }

    /**
     * The conversation starts again under a new id; the files sent in the old one are forgotten.
     */
    @Override
    public void cleanUpConversation(String conversationId) {
        // Attachment context is cleared under the current conversation's id before the
        // replacement, because the new conversation gets a different id.
        studioAssistService.clearAttachmentContext(conversation.getConversationId());
        referenceContexts.clear();
        condensingState = new CondensingState();
        conversation = new StudioAssistConversation();
    }

    @Override
    public String getCurrentConversationId() {
        return conversation.getConversationId();
    }

    @Override
    public StudioAssistConversation getCurrentConversation() {
        return conversation;
    }

    @Override
    public StudioAssistFunctionAvailability validateFunctionAvailability() {
        try {
            // canExecute false maps to not configured, the two known exceptions map to disabled
            // and unavailable, and any other error is logged and also treated as not configured.
            return studioAssistService.canExecute() ? StudioAssistFunctionAvailability.AVAILABLE
                    : StudioAssistFunctionAvailability.NOT_CONFIGURED;
        } catch (StudioAssistDisabledException e) {
            return StudioAssistFunctionAvailability.DISABLED;
        } catch (StudioAssistConfigUnavailableException e) {
            return StudioAssistFunctionAvailability.UNAVAILABLE;
        } catch (Exception e) {
            logger.warn("Cannot tell whether the assistant is available", e);
            return StudioAssistFunctionAvailability.NOT_CONFIGURED;
        }
    }

    @Override
    public void trackUsingAttachment(String conversationId, String questionId,
            List<StudioAssistChatAttachment> attachments) {
        // Only questions that carry at least one attachment are tracked.
        if (attachments == null || attachments.isEmpty()) {
            return;
        }
        // The data is a flat list alternating key and value, for example [conversation key, "c1",
        // question key, "q1", "number_of_attachments", 2].
        track("studioassist_attachment", List.of(StudioAssistTrackingKeyEnum.CONVERSATION_ID.getValue(),
                conversationId, StudioAssistTrackingKeyEnum.QUESTION_ID.getValue(), questionId, "number_of_attachments",
                attachments.size()));
    }

    @Override
    public void trackOpenStudioAssistChat(String operation, String availability) {
        track("studioassist_open_chat", List.of("operation", operation, "availability", availability));
    }

    @Override
    public void trackCloseStudioAssistChat(StudioAssistConversation closed) {
        // A null conversation tracks nothing; the count is the number of items in its message
        // queue, rejected pairs included.
        if (closed == null) {
            return;
        }
        track("studioassist_close_chat", List.of(StudioAssistTrackingKeyEnum.CONVERSATION_ID.getValue(),
                closed.getConversationId(), "number_of_questions", closed.getMessages().size()));
    }

    @Override
    public void trackRateConversation(StudioAssistChatRateConversationRequest request,
            StudioAssistConversation rated) {
        // Agent conversations are recognised by their class; every other conversation counts as
        // ask mode.
        String chatMode = rated instanceof AgentConversation ? ChatMode.AGENT.name() : ChatMode.ASK.name();
        track("studioassist_rating", studioAssistService.buildRatingTrackingData(request, rated, chatMode));
    }

    /**
     * Adds how many MCP servers the agent session has connected.
     */
    @Override
    public void addAgentModeTrackingData(List<Object> trackingData, IAgentSessionContext sessionContext) {
        // A key followed by its value keeps the list's key-value alternation; the value is a long
        // count of the clients whose status is CONNECTED.
        trackingData.add("number_of_connected_mcp_servers");
        trackingData.add(sessionContext.getMcpClients().stream()
                .filter(client -> client.getStatus() == McpServerConnectionStatus.CONNECTED).count());
    }

    @Override
    public void trackStudioAssistChat(List<Object> trackingData) {
        // Copying gives tracking a list of its own, so the caller's later changes do not reach it.
        track("studioassist_chat", new ArrayList<>(trackingData));
    }

    @Override
    public void trackStudioAssistAgentSetting(Map<String, Object> trackingData) {
        track("studioassist_agent_setting", trackingData);
    }

    /**
     * Every event goes out as KATALON_STUDIO_USED and is told apart only by its action name.
     */
    private void track(String action, Object data) {
        trackingService.trackUsage(TrackingRequest.builder().event(TrackingEventEnum.KATALON_STUDIO_USED)
                .action(action).trackingData(new StudioAssistChatTrackingData(data)).build());
    }
}
