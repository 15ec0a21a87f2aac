package com.evvania.katalon.ai.core.model;

/**
 * Why the model gave no answer to a question: what kind of question it took it for, and its explanation.
 */
public class ChatConversationAnswerWarning {

    public enum ShortSummary {
        NOT_SOFTWARE_TESTING_DOMAIN, NOT_KATALON
    }

    private ShortSummary shortSummary;

    private String explanation;

    public ShortSummary getShortSummary() {
        return shortSummary;
    }

    public String getExplanation() {
        return explanation;
    }
}
