package com.evvania.katalon.ai.core.model.agent;

/**
 * A project file that a tool call of an agent turn changed: its path in the project and its content before
 * (null when the call created it), until the user keeps (reviews) or undoes the change.
 */
public class Entity {

    private final String path;

    private final byte[] previousContent;

    private final String messageId;

    public Entity(String path, byte[] previousContent, String messageId) {
        this.path = path;
        this.previousContent = previousContent;
        this.messageId = messageId;
    }

    public String getPath() {
        return path;
    }

    public byte[] getPreviousContent() {
        return previousContent;
    }

    public String getMessageId() {
        return messageId;
    }
}
