/*
 * Exports a report that is already saved under a project and returns 0 when every export succeeds.
 * A folder that holds the execution log directly is a suite report, and it is exported to each
 * format the provider lists for suites. Any other folder is treated as a collection made of its
 * subfolders that hold that log. Those are parsed in path order into one collection record, which
 * is exported to each format the provider lists for collections. Missing options, or a folder with
 * no suite reports, become REPORT or PROJECT argument errors, while export failures propagate
 * unchanged.
 */
package com.evvania.katalon.console.strategy;

import com.evvania.katalon.console.entity.ConsoleLauncherEntity;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.core.logging.model.TestSuiteCollectionLogRecord;
import com.evvania.katalon.core.reporting.ExportReportProvider;
import com.evvania.katalon.core.reporting.ReportWriterUtil;
import com.evvania.katalon.execution.constants.ExecutionMessageConstants;
import com.evvania.katalon.execution.exception.InvalidConsoleArgumentException;
import com.evvania.katalon.execution.exception.InvalidConsoleArgumentException.ConsoleArgument;
import com.evvania.katalon.logging.LogUtil;

import jakarta.inject.Inject;

import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Map;

/**
 * Exports a saved report of a project (-projectPath, -reportFolder under the project) into the report folder: a
 * suite's report to each format the export provider names for suites, a collection's (a folder of suite report
 * folders) to each format it names for collections.
 */
public class ReportingConsoleModeStrategy implements ConsoleModeStrategy {

    /**
     * Maps each format name to the suffix of the exported file, so the HTML export of suite folder
     * "Smoke" is written as Smoke.html inside that folder.
     */
    private static final Map<String, String> FILE_SUFFIXES = Map.of("HTML", ".html", "CSV (Summary)", ".csv",
            "CSV (Details)", ".details.csv", "PDF", ".pdf");

    @Inject
    private ExportReportProvider exportReportProvider;

    @Override
    public int execute(ConsoleLauncherEntity consoleLauncherEntity) throws Exception {
        String projectPath = ExecutionConsoleModeStrategy.getProjectPath(consoleLauncherEntity);
        String reportPath = consoleLauncherEntity.getOptionValue(ConsoleLauncherEntity.REPORT_FOLDER_OPTION);
        if (reportPath == null) {
            throw new InvalidConsoleArgumentException(ConsoleArgument.REPORT,
                    ExecutionMessageConstants.CONSOLE_MISSING_REPORT);
        }
        File projectDir = ProjectController.getInstance().getProjectFile(projectPath).getParentFile();
        File given = new File(reportPath);
        // An absolute path is made relative to the project folder: with project /p, the path
        // /p/Reports/x gives the id "Reports/x", and /q/r gives "../q/r". A relative path is taken
        // as is.
        String reportId = given.isAbsolute() ? projectDir.toPath().relativize(given.toPath()).toString() : reportPath;
        File reportFolder = new File(projectDir, reportId);

        if (isSuiteReport(reportFolder)) {
            for (String format : exportReportProvider.getSupportedTypeForTestSuite()) {
                File exportFile = new File(reportFolder, reportFolder.getName() + FILE_SUFFIXES.get(format));
                printExported(format,
                        exportReportProvider.exportTestSuite(exportFile, projectDir.getPath(), reportId, format));
            }
            return 0;
        }
        // listFiles returns null when the folder is not a directory or cannot be read, and that
        // case is reported the same way as a folder with no suite reports.
        File[] suiteFolders = reportFolder.listFiles(ReportingConsoleModeStrategy::isSuiteReport);
        if (suiteFolders == null || suiteFolders.length == 0) {
            throw new InvalidConsoleArgumentException(ConsoleArgument.REPORT,
                    MessageFormat.format(ExecutionMessageConstants.CONSOLE_INVALID_REPORT, reportFolder));
        }
        // Sorting by path puts the suites of the collection in name order.
        Arrays.sort(suiteFolders);
        // The collection record takes the report id together with the absolute folder, and each
        // suite's log is then parsed and added to it.
        TestSuiteCollectionLogRecord collection = new TestSuiteCollectionLogRecord(reportId,
                reportFolder.getAbsolutePath());
        for (File suiteFolder : suiteFolders) {
            collection.getTestSuiteRecords().add(ReportWriterUtil.parseTestSuiteLog(suiteFolder.getAbsolutePath()));
        }
        for (String format : exportReportProvider.getSupportedTypeForTestSuiteCollection()) {
            printExported(format, exportReportProvider.exportTestSuiteCollection(reportFolder, projectDir.getPath(),
                    reportFolder.getAbsolutePath(), format, collection));
        }
        return 0;
    }

    private static boolean isSuiteReport(File folder) {
        return new File(folder, ReportWriterUtil.EXECUTION_LOG_FILE_NAME).isFile();
    }

    private static void printExported(String format, File exportedFile) {
        LogUtil.printOutputLine(MessageFormat.format(ExecutionMessageConstants.CONSOLE_REPORT_EXPORTED, format,
                exportedFile));
    }
}
