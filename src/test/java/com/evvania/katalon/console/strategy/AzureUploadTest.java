/*
 * Builds an Azure DevOps organisation on a local server with a project, configurations, two test
 * cases, a plan, a suite with test points, a build and a release. It then writes a project whose
 * two test cases link to those Azure test cases and whose integration settings turn on
 * auto-submission. The Smoke suite runs through ExecutionConsoleModeStrategy with -adoPlanId and
 * -adoTestRunName. The assertions read back what the server recorded: the run's fields, per-point
 * outcomes, the attached log and the automation fields on the work items. The run's report is then
 * wrapped in a collection record and uploaded through the Azure contribution, expecting a second
 * run. A final launch with a non-numeric plan id must leave the count at two.
 */
package com.evvania.katalon.console.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.application.ApplicationBootstrap;
import com.evvania.katalon.console.application.ConsoleApplication;
import com.evvania.katalon.console.entity.ConsoleLauncherEntity;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.core.logging.model.TestSuiteCollectionLogRecord;
import com.evvania.katalon.core.reporting.ReportWriterUtil;
import com.evvania.katalon.execution.collector.ContributionCollector;
import com.evvania.katalon.execution.integration.ReportIntegrationContribution;
import com.evvania.katalon.execution.launcher.ConsoleLauncher;
import com.evvania.katalon.execution.launcher.manager.LauncherManager;
import com.evvania.katalon.integration.azure.integration.AzureReportIntegrationContribution;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.azure.AzureDevOpsServer;

/**
 * A console run submits its results to Azure DevOps: a test run of the console's plan and name, outcomes by the
 * user's status mapping, the log attached, automation fields on the linked test cases; then a collection run; a bad
 * plan id submits nothing.
 */
class AzureUploadTest {

    @TempDir
    Path project;

    /**
     * Writes a .tc file that links the test case to one Azure test case id under
     * azure.testcase.ids, and its Groovy script at Scripts/<name>/Script1.groovy;
     * createDirectories tolerates the folder already existing, so the helper can be called
     * repeatedly.
     */
    private void testCase(String name, int azureTestCaseId, String script) throws Exception {
        Files.writeString(Files.createDirectories(project.resolve("Test Cases")).resolve(name + ".tc"),
                "{\"integratedEntities\":[{\"productName\":\"Azure DevOps\",\"properties\":{\"azure.testcase.ids\":\""
                        + azureTestCaseId + "\"}}]}");
        Files.writeString(Files.createDirectories(project.resolve("Scripts/" + name)).resolve("Script1.groovy"),
                script);
    }

    @Test
    void suiteAndCollectionRunsAreSubmitted() throws Exception {
        // Port 0 lets the system choose a free port; the settings below read the real URL back
        // through getOrganizationUrl.
        AzureDevOpsServer azure = AzureDevOpsServer.start(0);
        azure.addAccessToken("pat-1");
        String azureProject = azure.addProject("Shop");
        int chrome = azure.addConfiguration(azureProject, "Chrome");
        int login = azure.addTestCase("Login works");
        int math = azure.addTestCase("Sums are right");
        // Math's work item already has an automated test name; the assertions expect it kept while
        // AutomatedTestId is still written, whereas Login's empty fields get filled.
        azure.getWorkItemFields(math).put("Microsoft.VSTS.TCM.AutomatedTestName", "Old name");
        int plan = azure.addPlan(azureProject, "Sprint 1");
        int suite = azure.addSuite(plan, "Smoke");
        // a point in a configuration that the run does not map is left out, not counted as a second point
        int loginPoint = azure.addTestPoints(suite, login, chrome, azure.addConfiguration(azureProject, "Edge")).get(0);
        int mathPoint = azure.addTestPoints(suite, math, chrome).get(0);
        // Build definition 7 and release definition 3 match buildDefinitionId and
        // releaseDefinitionId in the settings, and the run is expected to reference this build id
        // and this release's URI.
        int build = azure.addBuild(azureProject, 7);
        int release = azure.addRelease(azureProject, 3, "inProgress");

        Files.createFile(project.resolve("demo.prj"));
        Files.createDirectories(project.resolve("Test Suites"));
        Files.writeString(project.resolve("Test Suites/Smoke.ts"), "Test Cases/Login\nTest Cases/Math\n");
        testCase("Login", login, "assert true");
        // The assert fails with message 'arithmetic', giving FAILED, which the status mapping
        // turns into Blocked.
        testCase("Math", math, "assert 2 + 2 == 5 : 'arithmetic'");
        // testRunName here is overridden by -adoTestRunName on the command line; the only
        // configuration mapping, "All", points at Chrome, which is why the Edge point is left out.
        Files.writeString(Files.createDirectories(project.resolve("settings/internal"))
                .resolve("com.evvania.katalon.integration.azure.properties"), String.join("\n",
                        "enabled=true", "autoSubmitTestRun=true", "includeAttachment=true", "attachmentFileTypes=LOG",
                        "credential={\"serverUrl\":\"" + azure.getOrganizationUrl() + "\",\"token\":\"pat-1\"}",
                        "project={\"id\":\"" + azureProject + "\"}", "testRunName=From the settings",
                        "buildDefinitionId=7", "releaseDefinitionId=3",
                        "executionStatusMappings=[{\"katalonStatus\":\"PASSED\",\"azureStatus\":\"Passed\"},"
                                + "{\"katalonStatus\":\"FAILED\",\"azureStatus\":\"Blocked\"}]",
                        "testConfigurationMappings=[{\"runConfiguration\":\"All\",\"azureTestConfigurationId\":"
                                + chrome + "}]"));

        // start fills the service context that ContextInjectionFactory then uses to build the
        // strategy with its dependencies injected.
        ConsoleApplication.start();
        ExecutionConsoleModeStrategy strategy = ContextInjectionFactory.make(ExecutionConsoleModeStrategy.class,
                ApplicationBootstrap.getServiceContext());
        strategy.launch(new ConsoleLauncherEntity(new String[] { "-adoPlanId=" + plan,
                "-adoTestRunName=CI run 42" }), project.toString(), "Test Suites/Smoke");

        assertEquals(1, azure.getRuns().size());
        AzureDevOpsServer.Run run = azure.getRuns().values().iterator().next();
        assertEquals("CI run 42", run.fields.get("name").getAsString());
        assertEquals(String.valueOf(plan), run.fields.getAsJsonObject("plan").get("id").getAsString());
        assertEquals(String.valueOf(build), run.fields.getAsJsonObject("build").get("id").getAsString());
        assertEquals("vstfs:///ReleaseManagement/Release/" + release, run.fields.get("releaseUri").getAsString());
        assertTrue(run.fields.get("comment").getAsString().contains("Test Suites/Smoke"));
        assertEquals("Completed", run.fields.get("state").getAsString());
        // Keying results by test point id lets each outcome be checked for its own point whatever
        // order the server stored them in.
        Map<Integer, JsonObject> results = new java.util.HashMap<>();
        run.results.forEach(r -> results.put(r.getAsJsonObject("testPoint").get("id").getAsInt(), r));
        assertEquals("Passed", results.get(loginPoint).get("outcome").getAsString());
        assertEquals("Blocked", results.get(mathPoint).get("outcome").getAsString());
        assertTrue(results.get(mathPoint).get("errorMessage").getAsString().startsWith("arithmetic"));
        assertEquals("Completed", results.get(mathPoint).get("state").getAsString());
        assertTrue(new String(run.attachments.get("execution.log")).contains("<testSuite"));
        assertEquals("Login", azure.getWorkItemFields(login).get("Microsoft.VSTS.TCM.AutomatedTestName"));
        assertEquals("Test Cases/Login", azure.getWorkItemFields(login).get("Microsoft.VSTS.TCM.AutomatedTestStorage"));
        assertEquals("Old name", azure.getWorkItemFields(math).get("Microsoft.VSTS.TCM.AutomatedTestName"));
        assertEquals("Test Cases/Math", azure.getWorkItemFields(math).get("Microsoft.VSTS.TCM.AutomatedTestId"));

        // The newest sorted launcher is taken to be the one this run created.
        List<ConsoleLauncher> launchers = LauncherManager.getInstance().getSortedLaunchers();
        Path reportFolder = launchers.get(launchers.size() - 1).getReportFolder().toPath();
        // The collection record sits in the parent of the suite's report folder and holds the
        // parsed suite log as its only suite record.
        TestSuiteCollectionLogRecord collection = new TestSuiteCollectionLogRecord("Test Suites/All",
                reportFolder.getParent().toString());
        collection.getTestSuiteRecords().add(ReportWriterUtil.parseTestSuiteLog(reportFolder.toString()));
        ReportIntegrationContribution contribution = ContributionCollector.getReportIntegrationContributions()
                .stream().filter(c -> c instanceof AzureReportIntegrationContribution).findFirst().get();
        // The contribution is called outside a console run, so the project is opened for it here
        // and closed in finally whether or not the upload throws.
        ProjectController.getInstance().openProject(project.toString());
        try {
            contribution.uploadTestSuiteCollectionResult(collection);
        } finally {
            ProjectController.getInstance().closeProject();
        }
        assertEquals(2, azure.getRuns().size());
        // The collection upload is expected to attach the zipped Smoke folder and carry both test
        // case results.
        assertTrue(azure.getRuns().values().stream().anyMatch(r -> r.attachments.containsKey("Smoke.zip")
                && r.results.size() == 2));

        // "12x" is not a number; the launch still runs but must not create another Azure run.
        strategy.launch(new ConsoleLauncherEntity(new String[] { "-adoPlanId=12x" }), project.toString(),
                "Test Suites/Smoke");
        assertEquals(2, azure.getRuns().size());
        azure.stop();
    }
}
