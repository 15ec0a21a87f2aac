package com.evvania.katalon.core.setting;

/**
 * The kinds of report file a run's report folder holds, by file extension.
 */
public enum ReportFormatType {
    HTML("html"), CSV("csv"), PDF("pdf"), LOG("log");

    private final String fileExtension;

    ReportFormatType(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getFileExtension() {
        return fileExtension;
    }
}
