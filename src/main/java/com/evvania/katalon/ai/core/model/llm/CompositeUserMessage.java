/*
 * A user message built only from inline images and files, with no text. The builder adds each part
 * to lists kept inside the message, so the parts keep the order in which they were added.
 */
package com.evvania.katalon.ai.core.model.llm;

import java.util.ArrayList;
import java.util.List;

/**
 * A user message made of inline images and files.
 */
public class CompositeUserMessage implements LlmMessage {

    /**
     * Null unless the builder sets a name.
     */
    private String name;

    /**
     * Starts empty; the getter returns this list itself, so whoever holds the message can still
     * change its parts.
     */
    private final List<InlineImageInput> imageInputs = new ArrayList<>();

    private final List<InlineFileInput> fileInputs = new ArrayList<>();

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public List<InlineImageInput> getImageInputs() {
        return imageInputs;
    }

    public List<InlineFileInput> getFileInputs() {
        return fileInputs;
    }

    /**
     * No text: the parts are images and files.
     */
    @Override
    public String getContent() {
        return "";
    }

    /**
     * All adds go into one message created along with the builder.
     */
    public static class Builder {
        private final CompositeUserMessage message = new CompositeUserMessage();

        public Builder name(String name) {
            message.name = name;
            return this;
        }

        public Builder addInlineImageInput(InlineImageInput input) {
            message.imageInputs.add(input);
            return this;
        }

        public Builder addInlineFileInput(InlineFileInput input) {
            message.fileInputs.add(input);
            return this;
        }

        /**
         * Returns the builder's own instance, so any input added after build still changes that
         * message.
         */
        public CompositeUserMessage build() {
            return message;
        }
    }
}
