/*
 * An immutable value for one inline file; the constructor stores the three strings as given and
 * never checks them.
 */
package com.evvania.katalon.ai.core.model.llm;

/**
 * A file sent inline: its name, MIME type and Base64 data.
 */
public class InlineFileInput {

    private final String fileName;

    private final String mimeType;

    /**
     * Text that is already Base64-encoded; this class neither encodes nor decodes it.
     */
    private final String base64Data;

    public InlineFileInput(String fileName, String mimeType, String base64Data) {
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.base64Data = base64Data;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getBase64Data() {
        return base64Data;
    }
}
