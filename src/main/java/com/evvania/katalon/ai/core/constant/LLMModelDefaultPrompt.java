package com.evvania.katalon.ai.core.constant;

/**
 * Default prompts of the code explanation: the system prompt sent, and the template the user may edit.
 */
public class LLMModelDefaultPrompt {

    public static final String EXPLAIN_CODE_PROMPT = "You are an expert code explanation tool. Explain what the code the user gives does, step by step, for a tester who reads it.\n"
            + "Ensure you adhere to the following rules for the explanation:\n"
            + "- Refer to the code's own names (variables, test objects, keywords).\n";

    public static final String EXPLAIN_CODE_TEMPLATE = EXPLAIN_CODE_PROMPT
            + "- Do not format any part of your response as markdown.\n" + " ${userSelection}";

    private LLMModelDefaultPrompt() {
    }
}
