/*
 * The prompt kinds; stored custom prompts and the template variables are keyed by these constants.
 */
package com.evvania.katalon.ai.core.model.prompt;

public enum PromptType {
    CHATBOT, AGENT, CODE_GENERATE, CODE_EXPLAIN, FAILURE_ANALYSIS
}
