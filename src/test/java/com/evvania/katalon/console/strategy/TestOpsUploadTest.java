/*
 * Starts the platform fixture and adds a test-management project to it with two releases and one
 * plan. It then writes a local project whose analytics settings point at the fixture's server with
 * automatic report upload on, and runs its suite through the console strategy. Afterwards the test
 * queries the ITestOpsManager and downloads the uploaded report, so the queries can only answer
 * from what the run uploaded. writeProject is static and package-visible, so it does not depend on
 * the test instance.
 */
package com.evvania.katalon.console.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.application.ApplicationBootstrap;
import com.evvania.katalon.console.application.ConsoleApplication;
import com.evvania.katalon.console.entity.ConsoleLauncherEntity;
import com.evvania.katalon.session.services.PlatformFixture;
import com.evvania.katalon.testops.core.model.AnalyticsExecution;
import com.evvania.katalon.testops.core.model.AnalyticsExecutionStage;
import com.evvania.katalon.testops.core.services.ITestOpsManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.platform.TestManagement;

/**
 * A console run uploads its report folder to the test-management project of the project's setting; the server's
 * queries then answer from what was uploaded.
 */
class TestOpsUploadTest {

    /**
     * Not static, so each test method gets its own project directory.
     */
    @TempDir
    Path project;

    /**
     * The suite lists two cases: Login passes ('user'.size() is 4), and Math fails its assertion 2
     * + 2 == 5 with the message 'arithmetic'. The settings file turns upload on, names the
     * fixture's endpoint and credentials, and gives the target project as a JSON object with its
     * id.
     */
    static void writeProject(Path project, long testOpsProjectId) throws Exception {
        Files.createFile(project.resolve("demo.prj"));
        Files.createDirectories(project.resolve("Test Suites"));
        Files.writeString(project.resolve("Test Suites/Smoke.ts"), "Test Cases/Login\nTest Cases/Math\n");
        Files.writeString(Files.createDirectories(project.resolve("Scripts/Login")).resolve("Script1.groovy"),
                "assert 'user'.size() == 4");
        Files.writeString(Files.createDirectories(project.resolve("Scripts/Math")).resolve("Script1.groovy"),
                "assert 2 + 2 == 5 : 'arithmetic'");
        Files.writeString(Files.createDirectories(project.resolve("settings/internal"))
                .resolve("com.evvania.katalon.integration.analytics.properties"),
                "enabled=true\nautoUploadReports=true\nserverEndpoint=" + PlatformFixture.server.getBaseUrl()
                        + "\nemail=" + PlatformFixture.EMAIL + "\npassword=" + PlatformFixture.PASSWORD
                        + "\nproject={\"id\":" + testOpsProjectId + "}\n");
    }

    @Test
    void runUploadsItsReportsAndQueriesAnswerFromThem() throws Exception {
        // The fixture has to be running before writeProject, which reads PlatformFixture.server
        // for the endpoint.
        PlatformFixture.start();
        TestManagement.Project web = PlatformFixture.user.addProject(PlatformFixture.organizationId, "Web");
        web.addRelease("R2", false);
        web.addRelease("R1", true);
        web.addPlan("Nightly");
        writeProject(project, web.getId());
        ConsoleApplication.start();
        ExecutionConsoleModeStrategy strategy = ContextInjectionFactory.make(ExecutionConsoleModeStrategy.class,
                ApplicationBootstrap.getServiceContext());

        // Exit code 1 because the Math case fails; a failed run still uploads its reports.
        assertEquals(1, strategy.launch(new ConsoleLauncherEntity(new String[0]), project.toString(),
                "Test Suites/Smoke"));

        ITestOpsManager manager = PlatformFixture.get(ITestOpsManager.class);
        long id = web.getId();
        List<AnalyticsExecution> executions = manager.getExecutions(id);
        // One execution, in the completed stage, shows that the upload of this single run
        // finished.
        assertEquals(1, executions.size());
        assertEquals(AnalyticsExecutionStage.COMPLETED, executions.get(0).getExecutionStage());
        assertEquals(1, manager.getCompletedExecutionTestSuite(id, "Test Suites", "Smoke", 5).size());
        assertEquals(1, manager.getReleases(id).size()); // the open one
        // The first page of releases includes both added releases, while getReleases above returns
        // only one.
        assertEquals(2, manager.getFirstReleasesPage(id).size());
        assertEquals(1, manager.getPlans(id).size());
        assertTrue(manager.getProjects().stream().anyMatch(p -> p.getId() == id));
        assertNotNull(manager.getProjectStatisticsInLast7Days(id));
        assertNotNull(manager.getTotalExecutionsStatistics(id));
        // Two ids are asked for and one test case run comes back.
        assertEquals(1, manager.getTestCaseRuns(id, List.of("Test Cases/Math", "Login")).size());
        assertEquals(PlatformFixture.API_KEY, manager.fetchAPIKey(manager.getRequestOptions()));
        assertTrue(manager.getOrganizationSetting().isKsOnboardingEnabled());

        // The downloaded zip keeps the suite's folder name, so the execution log sits under
        // "Smoke/".
        File report = manager.downloadReport(executions.get(0).getId(), null);
        try (ZipFile zip = new ZipFile(report)) {
            assertTrue(zip.getEntry("Smoke/execution.log") != null);
        }
        manager.useSession(null, null);
    }
}
