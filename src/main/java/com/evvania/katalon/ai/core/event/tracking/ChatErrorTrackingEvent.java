/*
 * Carries one chat error for tracking, with a helper that derives its error code from an
 * exception. The Builder creates a single event up front, sets each field directly on it and
 * returns that same instance from build. Calling a setter after build therefore changes an event
 * that has already been handed out.
 */
package com.evvania.katalon.ai.core.event.tracking;

import com.evvania.katalon.ai.core.constant.StudioAssistTrackingValueEnum;
import com.evvania.katalon.ai.core.model.exception.StudioAssistException;

/**
 * A chat error to track: its kind, the error code when one is known, and where it happened.
 */
public class ChatErrorTrackingEvent {

    private StudioAssistTrackingValueEnum errorType;

    private String errorCode;

    private String conversationId;

    private String questionId;

    private String chatMode;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The HTTP status the AI service answered (e.g. "429"), else the error's kind (e.g. "TimeoutException").
     */
    public static String getErrorCodeFromException(Throwable error) {
        // Walks the cause chain from the error itself outward, and the first StudioAssistException
        // with a positive status code wins. For example, a wrapper exception whose cause carries
        // status 429 gives "429".
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof StudioAssistException exception && exception.getStatusCode() > 0) {
                return String.valueOf(exception.getStatusCode());
            }
        }
        // If no cause carries a status, this falls back to the outermost error's simple class
        // name; a null error gives null.
        return error != null ? error.getClass().getSimpleName() : null;
    }

    public StudioAssistTrackingValueEnum getErrorType() {
        return errorType;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getChatMode() {
        return chatMode;
    }

    public static class Builder {
        private final ChatErrorTrackingEvent event = new ChatErrorTrackingEvent();

        public Builder errorType(StudioAssistTrackingValueEnum errorType) {
            event.errorType = errorType;
            return this;
        }

        public Builder errorCode(String errorCode) {
            event.errorCode = errorCode;
            return this;
        }

        public Builder conversationId(String conversationId) {
            event.conversationId = conversationId;
            return this;
        }

        public Builder questionId(String questionId) {
            event.questionId = questionId;
            return this;
        }

        public Builder chatMode(String chatMode) {
            event.chatMode = chatMode;
            return this;
        }

        public ChatErrorTrackingEvent build() {
            return event;
        }
    }
}
