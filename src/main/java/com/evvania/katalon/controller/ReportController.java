package com.evvania.katalon.controller;

import com.evvania.katalon.execution.launcher.ConsoleLauncher;

import java.io.File;

/**
 * Finds the files of a run's report folder.
 */
public class ReportController {

    private static final ReportController INSTANCE = new ReportController();

    private ReportController() {
    }

    public static ReportController getInstance() {
        return INSTANCE;
    }

    /**
     * The execution settings that the run of the report folder was made with.
     */
    public File getExecutionSettingFile(String logFolder) {
        return new File(logFolder, ConsoleLauncher.EXECUTION_SETTING_FILE_NAME);
    }
}
