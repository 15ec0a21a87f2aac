package com.evvania.katalon.testops.core.model;

/**
 * An uploaded report file: its folder relative to the reports folder, its name, where the upload put it, and
 * whether it is the last one of the batch.
 */
public class AnalyticsFileInfo {

    private String folderPath;

    private String fileName;

    private String uploadedPath;

    private boolean end;

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setUploadedPath(String uploadedPath) {
        this.uploadedPath = uploadedPath;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }
}
