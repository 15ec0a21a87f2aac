/*
 * Creates a project folder whose internal settings point the analytics integration at the
 * PlatformFixture server, uploads a run report with one test case, and imports it back through
 * ReportImporter.beginImport. The first import writes the report under Reports, in a download
 * folder, as Smoke_ followed by the execution id. A second import of the same execution shows a
 * warning, answered with Enter, and leaves the folder as it was. An importer for an execution the
 * server lacks fails with the server's 404 as the cause. The manager's session and the open
 * project are reset in finally.
 */
package com.evvania.katalon.composer.integration.analytics.testops.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.composer.integration.analytics.testops.exception.DownloadFailedException;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.integration.analytics.providers.AuthenticationInfo;
import com.evvania.katalon.network.core.model.exception.ResponseErrorException;
import com.evvania.katalon.session.services.PlatformFixture;
import com.evvania.katalon.testops.core.model.AnalyticsExecution;
import com.evvania.katalon.testops.core.model.ExecutionReportScanResult;
import com.evvania.katalon.testops.core.services.ITestOpsManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.workbench.Workbench;

/**
 * An uploaded run's report is downloaded from the test-management server into the project's reports; the same
 * report again is refused with a warning; the server's refusal of an execution it does not have is the error.
 */
class ReportImporterTest {

    @TempDir
    Path folder;

    private static IStatus importReport(AnalyticsExecution execution, ProjectEntity project) {
        Job job = ReportImporter.beginImport(execution, project);
        // A job is finished only when its state is NONE and its result is set. Checking both
        // avoids returning before a job that is not yet scheduled has run.
        while (job.getState() != Job.NONE || job.getResult() == null) {
            Workbench.settle(100);
        }
        return job.getResult();
    }

    @Test
    void reportIsImportedOnce() throws Exception {
        ITestOpsManager manager = PlatformFixture.get(ITestOpsManager.class);
        // The project is created on the server first, because its id is written into the settings
        // below.
        long projectId = PlatformFixture.user.addProject(PlatformFixture.organizationId, "Imports").getId();
        Path projectFolder = Files.createDirectories(folder.resolve("project"));
        Files.createFile(projectFolder.resolve("demo.prj"));
        Files.writeString(Files.createDirectories(projectFolder.resolve("settings/internal"))
                .resolve("com.evvania.katalon.integration.analytics.properties"),
                "enabled=true\nserverEndpoint=" + PlatformFixture.server.getBaseUrl() + "\nemail="
                        + PlatformFixture.EMAIL + "\npassword=" + PlatformFixture.PASSWORD + "\nproject={\"id\":"
                        + projectId + "}\n");
        Path report = Files.createDirectories(folder.resolve("run/Smoke"));
        // A minimal execution log holds one suite with one passed test case. The screenshot file
        // checks that files other than the log are imported too.
        Files.writeString(report.resolve("execution.log"), "<testSuite id=\"Test Suites/Smoke\" name=\"Smoke\" "
                + "start=\"1735722000000\"><testCase id=\"Test Cases/A\" name=\"A\" start=\"1735722000100\">"
                + "<end time=\"1735722000200\" status=\"PASSED\"/></testCase><end time=\"1735722000300\"/></testSuite>");
        Files.writeString(Files.createDirectories(report.resolve("screens")).resolve("a.png"), "picture");
        ProjectEntity project = ProjectController.getInstance().openProject(projectFolder.toString());
        try {
            manager.reload(null);
            // The upload returns the executions created, and get(0) takes the single one for this
            // run.
            AnalyticsExecution execution = manager.uploadExecutionReports(ExecutionReportScanResult.scan(report),
                    report, projectId, 1L).get(0);
            Workbench.start();

            assertTrue(importReport(execution, project).isOK());
            Path downloads;
            // The download folder is the first entry under Reports, since its name is not known in
            // advance.
            try (Stream<Path> folders = Files.list(projectFolder.resolve("Reports"))) {
                downloads = folders.findFirst().get();
            }
            Path imported = downloads.resolve("Smoke_" + execution.getId());
            assertEquals("picture", Files.readString(imported.resolve("screens/a.png")));
            assertTrue(Files.readString(imported.resolve("execution.log")).contains("Test Cases/A"));

            // A marker file shows the second import leaves the existing folder alone. The Enter
            // key, sent after 1.5 s, answers the warning dialog.
            Files.writeString(imported.resolve("notes.txt"), "kept");
            Workbench.display().timerExec(1500, () -> Workbench.key(SWT.CR));
            assertTrue(importReport(execution, project).isOK());
            try (Stream<Path> kept = Files.list(downloads)) {
                // The download folder still holds only the first import.
                assertEquals(List.of(imported), kept.toList());
            }
            assertEquals("kept", Files.readString(imported.resolve("notes.txt")));

            // Only the id is set, and it is one the server has no execution for.
            AnalyticsExecution missing = new ObjectMapper().readValue("{\"id\":999999}", AnalyticsExecution.class);
            ReportImporter importer = new ReportImporter(missing, project, new NullProgressMonitor(),
                    new AuthenticationInfo(PlatformFixture.server.getBaseUrl(), PlatformFixture.EMAIL,
                            PlatformFixture.PASSWORD), null, downloads.toFile());
            DownloadFailedException refused = assertThrows(DownloadFailedException.class, importer::downloadReport);
            // The failure's cause is the server's response error, carrying status 404.
            assertEquals(404, ((ResponseErrorException) refused.getCause()).getStatusCode());
        } finally {
            manager.useSession(null, null);
            ProjectController.getInstance().closeProject();
        }
    }
}
