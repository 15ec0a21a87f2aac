/*
 * Links the run's report integration to the test-management manager. A console option may name a
 * project and is kept in a field. isIntegrationActive and isAllowedGenerateReport decide whether a
 * suite reports here, reloading the manager with that project before reading its auto-upload flag.
 * The two upload methods then send the finished suite's or collection's report folder under the
 * manager's current project. canUploadTestSuiteCollectionReport and getTrackingProperties read the
 * manager's flag as it stands, without a reload. A failed reload is only logged.
 */
package com.evvania.katalon.testops.integration;

import com.evvania.katalon.composer.testops.service.AnalyticsSettingStore;
import com.evvania.katalon.core.logging.model.TestSuiteCollectionLogRecord;
import com.evvania.katalon.core.logging.model.TestSuiteLogRecord;
import com.evvania.katalon.entity.testsuite.TestSuiteEntity;
import com.evvania.katalon.execution.console.entity.ConsoleOption;
import com.evvania.katalon.execution.console.entity.StringConsoleOption;
import com.evvania.katalon.execution.integration.ReportIntegrationContribution;
import com.evvania.katalon.logging.LogUtil;
import com.evvania.katalon.testops.core.model.AnalyticsExecution;
import com.evvania.katalon.testops.core.model.ExecutionReportScanResult;
import com.evvania.katalon.testops.core.model.TestOpsLoadOptions;
import com.evvania.katalon.testops.core.model.exception.TestOpsException;
import com.evvania.katalon.testops.core.services.ITestOpsManager;

import jakarta.inject.Inject;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/**
 * Uploads the reports of a run to the test-management project of the open project's setting (or of
 * -testOpsProjectId) once the run is over, when its reports are to be uploaded.
 */
public class TestOpsReportIntegrationContribution implements ReportIntegrationContribution {

    /**
     * Name of the console option; getConsoleOptionList offers it and setArgumentValue reads its
     * value.
     */
    public static final String TESTOPS_PROJECT_ID_OPTION = "testOpsProjectId";

    /**
     * One shared instance, so setArgumentValue can recognise the option by identity.
     */
    public static final StringConsoleOption TESTOPS_PROJECT_ID_CONSOLE_OPTION = new StringConsoleOption() {
        @Override
        public String getOption() {
            return TESTOPS_PROJECT_ID_OPTION;
        }

        @Override
        public boolean isRequired() {
            return false;
        }
    };

    @Inject
    private ITestOpsManager testOpsManager;

    /**
     * Null unless the console option was given; when set, it makes isIntegrationEnabled true even
     * without the open project's integration, and it is passed as the project to load.
     */
    private Long projectId;

    @Override
    public List<ConsoleOption<?>> getConsoleOptionList() {
        return List.of(TESTOPS_PROJECT_ID_CONSOLE_OPTION);
    }

    @Override
    public void setArgumentValue(ConsoleOption<?> consoleOption, String argumentValue) throws Exception {
        // Compared by reference against the one constant instance. Long.valueOf throws
        // NumberFormatException on a non-numeric value such as "12a".
        if (consoleOption == TESTOPS_PROJECT_ID_CONSOLE_OPTION) {
            projectId = Long.valueOf(argumentValue.trim());
        }
    }

    @Override
    public boolean isIntegrationActive(TestSuiteEntity testSuite) {
        // Checked first, so a run without integration does not reload the manager at all.
        if (!isIntegrationEnabled()) {
            return false;
        }
        // Reloads before reading the flag, so the flag follows the setting just loaded; if the
        // reload fails, it is logged and the flag is read anyway.
        fetchRemoteSettings();
        return testOpsManager.isAutoUploadReportEnabled();
    }

    @Override
    public void uploadTestSuiteResult(TestSuiteLogRecord suiteLogRecord) throws Exception {
        // The suite's log folder is what gets scanned and uploaded.
        upload(Paths.get(suiteLogRecord.getLogFolder()));
    }

    @Override
    public void uploadTestSuiteCollectionResult(TestSuiteCollectionLogRecord collectionLogRecord) throws Exception {
        upload(Paths.get(collectionLogRecord.getReportFolder()));
    }

    /**
     * Every file of the reports folder goes up as one batch of the project.
     */
    private void upload(Path reportsFolder) throws Exception {
        // Scans the folder for report files, then has the manager upload them under its current
        // project, passing the current time in milliseconds; it returns the executions they
        // formed.
        List<AnalyticsExecution> executions = testOpsManager.uploadExecutionReports(
                ExecutionReportScanResult.scan(reportsFolder), reportsFolder, testOpsManager.getProjectId(),
                System.currentTimeMillis());
        // Read once. A null URL only drops the " of ..." part of each line, e.g. "TestOps:
        // Uploaded to execution #7".
        String projectUrl = testOpsManager.getProjectUrl();
        for (AnalyticsExecution execution : executions) {
            LogUtil.printOutputLine("TestOps: Uploaded to execution #" + execution.getOrder()
                    + (projectUrl == null ? "" : " of " + projectUrl));
        }
    }

    @Override
    public boolean isNeededTrackingData() {
        return false;
    }

    @Override
    public Map<String, Object> getTrackingProperties() {
        return Map.of("testops_auto_upload_enabled", testOpsManager.isAutoUploadReportEnabled());
    }

    /**
     * Signs in to the server again as the project's setting says and binds the test-management project.
     */
    @Override
    public void fetchRemoteSettings() {
        try {
            // projectId is null when no console option was given; the other three load options are
            // passed as null.
            testOpsManager.reload(new TestOpsLoadOptions(null, null, null, projectId));
        } catch (TestOpsException e) {
            // Swallowed after logging, so isIntegrationActive still goes on to read the
            // auto-upload flag.
            LogUtil.printAndLogError(e, "TestOps: Cannot load the test-management setting");
        }
    }

    /**
     * Whether the open project is integrated with a test-management project, or a project is given.
     */
    @Override
    public boolean isIntegrationEnabled() {
        AnalyticsSettingStore store = AnalyticsSettingStore.getStore();
        // The console option alone is enough. Otherwise the open project's store must exist and
        // have integration on; with no project open and no option, the result is false.
        return projectId != null || (store != null && store.isIntegrationEnabled());
    }

    @Override
    public boolean canUploadTestSuiteCollectionReport() {
        // Follows the same manager flag as isIntegrationActive, but without reloading first.
        return testOpsManager.isAutoUploadReportEnabled();
    }

    /**
     * A collection's report folder holds its suites' reports, so they go up with it.
     */
    @Override
    public boolean isAllowedGenerateTestSuiteReportWhenRunningTestSuiteCollection() {
        return false;
    }

    @Override
    public boolean isAllowedGenerateReport(TestSuiteEntity testSuite) {
        // Report generation uses the same check, so each call here also reloads the manager.
        return isIntegrationActive(testSuite);
    }
}
