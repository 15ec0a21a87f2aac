/*
 * Declares the ask-mode chat operations: asking or retrying a question along with workspace
 * reference contexts, fetching follow-up questions, recording a question and answer pair, clearing
 * a conversation, checking whether the assistant can answer, and sending tracking events. Asking,
 * retrying and follow-ups each return a StudioAssistChatAnswerMessageFuture, which carries the
 * pending answer and a way to cancel it. Agent-mode data reaches tracking through
 * addAgentModeTrackingData, which takes both a tracking list and an agent session context.
 */
package com.evvania.katalon.ai.core.controller;

import com.evvania.katalon.ai.core.context.IAgentSessionContext;
import com.evvania.katalon.ai.core.dto.StudioAssistChatRateConversationRequest;
import com.evvania.katalon.ai.core.model.StudioAssistChatAnswerMessageFuture;
import com.evvania.katalon.ai.core.model.StudioAssistChatQuestionMessage;
import com.evvania.katalon.ai.core.model.StudioAssistFunctionAvailability;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAnswerMessage;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAttachment;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatReferenceContextMessage;
import com.evvania.katalon.ai.core.model.chat.StudioAssistConversation;
import com.evvania.katalon.ai.core.model.exception.StudioAssistBaseException;

import java.util.List;
import java.util.Map;

/**
 * The chat in ask mode: its conversation, the answers to its questions, whether the assistant can answer, and
 * what the chat tracks.
 */
public interface IStudioAssistChatController {

    StudioAssistChatAnswerMessageFuture askQuestion(List<StudioAssistChatReferenceContextMessage> referenceContexts,
            StudioAssistChatQuestionMessage question);

    StudioAssistChatAnswerMessageFuture retryQuestion(
            List<StudioAssistChatReferenceContextMessage> referenceContexts, StudioAssistChatQuestionMessage question);

    /**
     * Unlike asking and retrying, this takes ids instead of a question object, and it can throw
     * StudioAssistBaseException before any future is returned.
     */
    StudioAssistChatAnswerMessageFuture getFollowUpQuestions(String conversationId, String questionMsgId)
            throws StudioAssistBaseException;

    /**
     * The accepted flag tells whether the pair being appended was accepted or rejected.
     */
    void appendToConversation(StudioAssistChatQuestionMessage question, StudioAssistChatAnswerMessage answer,
            boolean accepted);

    void cleanUpConversation(String conversationId);

    String getCurrentConversationId();

    StudioAssistConversation getCurrentConversation();

    StudioAssistFunctionAvailability validateFunctionAvailability();

    void trackUsingAttachment(String conversationId, String questionId, List<StudioAssistChatAttachment> attachments);

    void trackOpenStudioAssistChat(String operation, String availability);

    void trackCloseStudioAssistChat(StudioAssistConversation conversation);

    void trackRateConversation(StudioAssistChatRateConversationRequest request, StudioAssistConversation conversation);

    /**
     * The caller supplies the list that this method adds to.
     */
    void addAgentModeTrackingData(List<Object> trackingData, IAgentSessionContext sessionContext);

    void trackStudioAssistChat(List<Object> trackingData);

    void trackStudioAssistAgentSetting(Map<String, Object> trackingData);
}
