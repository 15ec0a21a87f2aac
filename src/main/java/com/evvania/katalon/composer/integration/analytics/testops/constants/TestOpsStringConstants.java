/*
 * User-facing texts for importing a report: step names for progress, a job title, and messages for
 * download, extraction, folder renaming, import failures and a report that was already imported.
 */
package com.evvania.katalon.composer.integration.analytics.testops.constants;

/**
 * The texts of importing a test-management report into a project.
 */
public class TestOpsStringConstants {

    /**
     * TASK_IMPORT_REPORT, TASK_DOWNLOAD_FILES and TASK_EXTRACTING_FILES name the import, download
     * and extraction steps.
     */
    public static final String TASK_IMPORT_REPORT = "Importing the report";

    public static final String TASK_DOWNLOAD_FILES = "Downloading the report";

    public static final String TASK_EXTRACTING_FILES = "Extracting the report";

    /** {0} the execution's number */
    public static final String JOB_IMPORT_REPORT = "Importing the report of execution #{0}";

    public static final String MSG_FILE_NOT_FOUND = "The downloaded report file was not found.";

    public static final String MSG_EXCEPTION_DOWNLOAD_FAILED = "Cannot download the report.";

    public static final String MSG_FILE_CORRUPTED = "The downloaded report is corrupted: it must hold one report folder.";

    public static final String MSG_CANNOT_PROCESS_FILE = "Cannot rename the downloaded report folder.";

    public static final String MSG_EXEPTION_EXTRACT_FAILED = "Cannot extract the downloaded report.";

    public static final String MSG_EXCEPTION_IMPORT_FAILED = "Cannot import the report.";

    public static final String MSG_REPORT_DUPPLICATE_TITLE = "Report already imported";

    public static final String MSG_REPORT_DUPPLICATE_MESSAGE = "The project already holds this report; it was not imported again.";

    /**
     * The private constructor prevents instances, so these constants are used only through the
     * class name.
     */
    private TestOpsStringConstants() {
    }
}
