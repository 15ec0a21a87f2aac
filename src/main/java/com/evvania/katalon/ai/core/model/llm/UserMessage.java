package com.evvania.katalon.ai.core.model.llm;

/**
 * A user message; the name tells the user's own text from context given with it (UserChatMessageName).
 */
public class UserMessage implements LlmMessage {

    private final String content;

    private final String name;

    private UserMessage(String content, String name) {
        this.content = content;
        this.name = name;
    }

    public static UserMessage of(String content) {
        return new UserMessage(content, null);
    }

    public static UserMessage of(String content, String name) {
        return new UserMessage(content, name);
    }

    @Override
    public String getContent() {
        return content;
    }

    public String getName() {
        return name;
    }
}
