package com.evvania.katalon.ai.core.model.chat;

/**
 * The model's final answer to a question (the reply's text), with how the answer ended and, when the provider
 * filtered it, why.
 */
public class StudioAssistChatAnswerMessage extends ChatResponseMessage {

    private StudioAssistChatAnswerStatus status;

    private String warning;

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

    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }
}
