package com.evvania.katalon.ai.core.model.llm;

/**
 * An image sent inline: its MIME type and Base64 data.
 */
public class InlineImageInput {

    private final String mimeType;

    private final String base64Data;

    public InlineImageInput(String mimeType, String base64Data) {
        this.mimeType = mimeType;
        this.base64Data = base64Data;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getBase64Data() {
        return base64Data;
    }
}
