package com.evvania.katalon.integration.azure.model;

/**
 * A file attached to a test run: its name and its content as Base64 text; where it is on this machine is not sent.
 */
public class AzureTestAttachment {

    private String fileName;

    private String stream;

    private final String attachmentType = "GeneralAttachment";

    private transient String absolutePath;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setStream(String stream) {
        this.stream = stream;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }
}
