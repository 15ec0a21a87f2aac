package com.evvania.katalon.ai.core.model.prompt;

import java.util.Set;

/**
 * The variables a custom prompt template may use (as ${name}) and the prompt types that give them.
 */
public enum SupportedStringTemplateVariableName {
    /** The code or request the user selected. */
    userSelection(Set.of(PromptType.CODE_GENERATE, PromptType.CODE_EXPLAIN));

    private final Set<PromptType> promptTypes;

    SupportedStringTemplateVariableName(Set<PromptType> promptTypes) {
        this.promptTypes = promptTypes;
    }

    public boolean support(PromptType promptType) {
        return promptTypes.contains(promptType);
    }
}
