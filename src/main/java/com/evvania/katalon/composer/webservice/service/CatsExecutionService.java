package com.evvania.katalon.composer.webservice.service;

import com.evvania.katalon.composer.webservice.report.ApiAiTestReportGenerator;
import com.evvania.katalon.entity.folder.ApiCollectionEntity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Keeps the summary of the fuzzer's last run with the collection's AI testing files, under the run's id.
 */
public class CatsExecutionService {

    private final ApiCollectionEntity apiCollection;

    private final String openApiSpecPath;

    public CatsExecutionService(ApiCollectionEntity apiCollection, String openApiSpecPath) {
        this.apiCollection = apiCollection;
        this.openApiSpecPath = openApiSpecPath;
    }

    /**
     * Copies the fuzzer's summary to tests-summary-report_&lt;runId&gt;.json in the collection's AI testing folder.
     *
     * @return the copy's path; null when the fuzzer wrote no summary or the folder is not known
     */
    public String copyCatsSummaryToOpenApiFolder(String runId) throws IOException {
        ApiAiTestReportGenerator reportGenerator = new ApiAiTestReportGenerator(apiCollection, openApiSpecPath);
        File summary = new File(reportGenerator.getCatsReportFolderPath(),
                ApiAiTestReportGenerator.CATS_SUMMARY_FILE_NAME);
        String folder = reportGenerator.getHtmlReportFolder();
        if (!summary.isFile() || folder == null) {
            return null;
        }
        File copy = new File(folder, "tests-summary-report_" + runId + ".json");
        Files.createDirectories(copy.getParentFile().toPath());
        Files.copy(summary.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy.getAbsolutePath();
    }
}
