package com.evvania.katalon.ai.core.constant;

/**
 * The errors the chat shows in place of an answer: a code, the text, and where the chat page shows it (inline in
 * the answer, or over the whole chat component).
 */
public enum StudioAssistErrorEnum {
    COMPONENT_FEATURE_DISABLED_ERROR("The assistant is not available: choose a model in the Studio Assist preferences, sign in with single sign-on, or ask your organization to allow AI."),
    COMPONENT_NO_INTERNET_ERROR("The AI service cannot be reached. Check your network connection."),
    COMPONENT_INCOMPATIBLE_AI_MODEL_ERROR("The chosen model cannot be used for the chat. Choose another model in the Studio Assist preferences."),
    INLINE_AUTHENTICATION_ERROR("The AI service refused the credentials. Check the API key in the Studio Assist preferences."),
    INLINE_TIMEOUT_ERROR("The request has timed out. Please try again or check your network."),
    INLINE_TOKEN_EXCEEDED_ERROR("The conversation is too long for the model. Clear the conversation and try again."),
    INLINE_NO_ANSWER_FROM_LLM_ERROR("The model gave no answer. Please try again."),
    INLINE_JSON_PARSE_ERROR("The answer of the AI service could not be read. Please try again."),
    INLINE_VIOLATION_ERROR("The answer was withheld because the request or the answer violates the AI provider's content policy. Please rephrase your request."),
    INLINE_GENERAL_ERROR("The AI returned no answer. Please try again.");

    private final String message;

    StudioAssistErrorEnum(String message) {
        this.message = message;
    }

    public String getCode() {
        return name();
    }

    public String getMessage() {
        return message;
    }

    /**
     * INLINE or COMPONENT, the start of the name.
     */
    public String getUiType() {
        return name().substring(0, name().indexOf('_'));
    }
}
