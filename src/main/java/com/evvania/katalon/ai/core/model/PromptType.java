package com.evvania.katalon.ai.core.model;

import com.evvania.katalon.ai.constants.ComposerGenAIConstants;

/**
 * The prompts of the older services; the text of each is the prompt id the platform knows it by.
 */
public enum PromptType {
    GENERATE_CODE(ComposerGenAIConstants.GENERATE_CODE_PROMPT_ID),
    ONE_LINE_CODE_EXPLAIN(ComposerGenAIConstants.ONE_LINE_EXPLAIN_CODE_PROMPT_ID),
    MULTI_LINE_CODE_EXPLAIN(ComposerGenAIConstants.MULTI_LINE_EXPLAIN_CODE_PROMPT_ID),
    FAILURE_ANALYSIS("failure-analysis"),
    CHATBOT("chatbot");

    private final String promptId;

    PromptType(String promptId) {
        this.promptId = promptId;
    }

    @Override
    public String toString() {
        return promptId;
    }
}
