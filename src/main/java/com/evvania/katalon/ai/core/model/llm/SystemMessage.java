/*
 * A system instruction for the model; of sets its text once, and nothing changes it afterwards.
 */
package com.evvania.katalon.ai.core.model.llm;

public class SystemMessage implements LlmMessage {

    private final String content;

    private SystemMessage(String content) {
        this.content = content;
    }

    public static SystemMessage of(String content) {
        return new SystemMessage(content);
    }

    @Override
    public String getContent() {
        return content;
    }
}
