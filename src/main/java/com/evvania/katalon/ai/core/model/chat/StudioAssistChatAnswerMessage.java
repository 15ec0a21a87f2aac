package com.evvania.katalon.ai.core.model.chat;

import com.evvania.katalon.ai.core.model.ChatConversationAnswerWarning;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * The model's final answer to a question (the reply's text), with how the answer ended and, when the model
 * declined the question, why.
 */
public class StudioAssistChatAnswerMessage extends ChatResponseMessage {

    private StudioAssistChatAnswerStatus status;

    private ChatConversationAnswerWarning warning;

    private Map<String, String> uploadedFileMap;

    public StudioAssistChatAnswerMessage() {
    }

    /**
     * The answer of the chat page's question (under the question's id) in the conversation.
     */
    public StudioAssistChatAnswerMessage(String conversationId, String questionMsgId, String finalAnswer,
            ChatConversationAnswerWarning warning) {
        setMessageId(questionMsgId);
        setFinalAnswer(finalAnswer);
        this.warning = warning;
    }

    public String getFinalAnswer() {
        return getContent();
    }

    public void setFinalAnswer(String finalAnswer) {
        setContent(finalAnswer);
    }

    public StudioAssistChatAnswerStatus getStatus() {
        return status;
    }

    public void setStatus(StudioAssistChatAnswerStatus status) {
        this.status = status;
    }

    public ChatConversationAnswerWarning getWarning() {
        return warning;
    }

    /**
     * The ids the AI service gave the files it was sent, by file; the answer services send files inline, so
     * none.
     */
    public Map<String, String> getUploadedFileMap() {
        return uploadedFileMap;
    }

    /**
     * The questions the answer suggests asking next: its "suggestedQuestions" when the answer is a JSON object
     * with them, else none.
     */
    public String[] getSuggestedQuestions() {
        String answer = getFinalAnswer();
        if (answer == null || !answer.trim().startsWith("{")) {
            return null;
        }
        try {
            JsonNode suggested = new ObjectMapper().readTree(answer).path("suggestedQuestions");
            return suggested.isArray() ? new ObjectMapper().convertValue(suggested, String[].class) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
