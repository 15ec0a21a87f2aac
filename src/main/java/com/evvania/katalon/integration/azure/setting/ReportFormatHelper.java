/*
 * Decides whether a report file should be attached by comparing its extension, ignoring case, with
 * the extensions of the chosen report formats; an empty list matches nothing.
 */
package com.evvania.katalon.integration.azure.setting;

import com.evvania.katalon.core.setting.ReportFormatType;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Tells the report files of the chosen kinds, by their extension.
 */
public class ReportFormatHelper {

    private final List<ReportFormatType> reportFormatTypes;

    public ReportFormatHelper(List<ReportFormatType> reportFormatTypes) {
        this.reportFormatTypes = reportFormatTypes;
    }

    public boolean match(File file) {
        // Text after the last dot, or empty when there is none; "report.HTML" gives "HTML".
        String extension = FilenameUtils.getExtension(file.getName());
        return reportFormatTypes.stream().anyMatch(type -> type.getFileExtension().equalsIgnoreCase(extension));
    }
}
