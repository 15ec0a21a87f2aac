package com.evvania.katalon.integration.azure.integration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.evvania.katalon.constants.HttpMethod;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.controller.ReportController;
import com.evvania.katalon.controller.TestCaseController;
import com.evvania.katalon.controller.TestSuiteController;
import com.evvania.katalon.core.configuration.RunConfiguration;
import com.evvania.katalon.core.logging.model.ILogRecord;
import com.evvania.katalon.core.logging.model.TestCaseLogRecord;
import com.evvania.katalon.core.logging.model.TestSuiteCollectionLogRecord;
import com.evvania.katalon.core.logging.model.TestSuiteLogRecord;
import com.evvania.katalon.core.util.internal.ProcessUtil;
import com.evvania.katalon.entity.integration.IntegratedEntity;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.entity.testcase.TestCaseEntity;
import com.evvania.katalon.entity.testsuite.TestSuiteEntity;
import com.evvania.katalon.entity.util.EntityTagUtil;
import com.evvania.katalon.execution.collector.AzureDevOpsReport;
import com.evvania.katalon.execution.console.entity.ConsoleOption;
import com.evvania.katalon.execution.console.entity.StringConsoleOption;
import com.evvania.katalon.execution.integration.ReportIntegrationContribution;
import com.evvania.katalon.integration.azure.AzureIntegrationUtil;
import com.evvania.katalon.integration.azure.constant.AzureMessagesConstants;
import com.evvania.katalon.integration.azure.constant.StringConstants;
import com.evvania.katalon.integration.azure.exception.AzureApiException;
import com.evvania.katalon.integration.azure.model.AzureBuildRef;
import com.evvania.katalon.integration.azure.model.AzureCredential;
import com.evvania.katalon.integration.azure.model.AzureGetWorkItemsBatchReqBody;
import com.evvania.katalon.integration.azure.model.AzureGetWorkItemsBatchResBody;
import com.evvania.katalon.integration.azure.model.AzureGetWorkItemsBatchResBodyItem;
import com.evvania.katalon.integration.azure.model.AzureOperation;
import com.evvania.katalon.integration.azure.model.AzureOperationType;
import com.evvania.katalon.integration.azure.model.AzureProjectRef;
import com.evvania.katalon.integration.azure.model.AzureReleaseRef;
import com.evvania.katalon.integration.azure.model.AzureTestAttachment;
import com.evvania.katalon.integration.azure.model.AzureTestCaseResult;
import com.evvania.katalon.integration.azure.model.AzureTestCaseResultBody;
import com.evvania.katalon.integration.azure.model.AzureTestPlanRef;
import com.evvania.katalon.integration.azure.model.AzureTestPoint;
import com.evvania.katalon.integration.azure.model.AzureTestPointList;
import com.evvania.katalon.integration.azure.model.AzureTestRun;
import com.evvania.katalon.integration.azure.model.AzureTestSuiteRef;
import com.evvania.katalon.integration.azure.model.AzureUpdateWorkItemsBatchReqBodyItem;
import com.evvania.katalon.integration.azure.model.AzureUpdateWorkItemsBatchResBody;
import com.evvania.katalon.integration.azure.model.AzureUpdateWorkItemsBatchResBodyItem;
import com.evvania.katalon.integration.azure.model.TestPointMappers;
import com.evvania.katalon.integration.azure.provider.AzureAPIProvider;
import com.evvania.katalon.integration.azure.provider.AzureIntegrationRequest;
import com.evvania.katalon.integration.azure.setting.AzureSettingStore;
import com.evvania.katalon.integration.azure.setting.ExecutionMappingUtil;
import com.evvania.katalon.integration.azure.setting.TestConfigurationMapping;
import com.evvania.katalon.logging.LogUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Uploads execution results to Azure DevOps. For each test plan it creates a test run over the
 * mapped test points, fills in outcomes, uploads attachments and completes the run, then writes
 * automated-test fields onto the linked Azure test cases. Plan IDs, run name and console arguments
 * persist on the instance between calls.
 */
public class AzureReportIntegrationContribution implements ReportIntegrationContribution {
    
    public static final String ADO_TEST_PLAN_ID_OPTION = "adoPlanId";

    public static final String ADO_TEST_PLAN_ID_SECOND_OPTION = "adoPlanID";

    public static final String ADO_TEST_RUN_NAME = "adoTestRunName";

    /**
     * Null until the first upload, then filled from the command line or the setting store.
     * getTestPoints and the skipped-ID log read it.
     */
    private Set<Integer> testPlanIds;

    private String testRunName;

    /**
     * These are raw ID strings from the console. Integer parsing and range checks happen in
     * checkAndSetConsoleArgs.
     */
    private List<String> cliAdoPlanId = new ArrayList<>();

    private String cliTestRunName;

    /**
     * This is replaced on every isIntegrationActive call, so tracking properties cover only what
     * happened since the latest check.
     */
    private AzureDevOpsReport trackingReport = new AzureDevOpsReport();

    public static final StringConsoleOption ADO_TEST_PLAN_ID_CONSOLE_OPTION = new StringConsoleOption() {
        @Override
        public String getOption() {
            return ADO_TEST_PLAN_ID_OPTION;
        }

        @Override
        public boolean isRequired() {
            return false;
        }
    };
    

    public static final StringConsoleOption ADO_TEST_PLAN_ID_SECOND_CONSOLE_OPTION = new StringConsoleOption() {
        @Override
        public String getOption() {
            return ADO_TEST_PLAN_ID_SECOND_OPTION;
        }

        @Override
        public boolean isRequired() {
            return false;
        }
    };
    
    public static final StringConsoleOption ADO_TEST_RUN_NAME_CONSOLE_OPTION = new StringConsoleOption() {
        @Override
        public String getOption() {
            return ADO_TEST_RUN_NAME;
        }

        @Override
        public boolean isRequired() {
            return false;
        }
    };


    @Override
    public List<ConsoleOption<?>> getConsoleOptionList() {
        List<ConsoleOption<?>> integrationCommandList = new ArrayList<>();
        integrationCommandList.add(ADO_TEST_PLAN_ID_CONSOLE_OPTION);
        integrationCommandList.add(ADO_TEST_PLAN_ID_SECOND_CONSOLE_OPTION);
        integrationCommandList.add(ADO_TEST_RUN_NAME_CONSOLE_OPTION);
        return integrationCommandList;
    }

    @Override
    public void setArgumentValue(ConsoleOption<?> consoleOption, String argumentValue) throws Exception {
        // A blank value leaves earlier state untouched, so an empty option never clears a previous
        // value.
        if (StringUtils.isBlank(argumentValue)) {
            return;
        }
        // Options are matched by identity with these static instances. The value is
        // comma-separated with blanks dropped, so "12, ,34" adds "12" and "34". Duplicates are
        // kept here and later collapse into a Set.
        if (consoleOption == ADO_TEST_PLAN_ID_CONSOLE_OPTION) {
            for (String planId : argumentValue.trim().split(",")) {
                String trimmedId = planId.trim();
                if (StringUtils.isNotBlank(trimmedId)) {
                    cliAdoPlanId.add(trimmedId);
                }
            }
        } else if (consoleOption == ADO_TEST_PLAN_ID_SECOND_CONSOLE_OPTION) {
            // The second spelling is used only when no IDs are stored yet. If it arrives before
            // adoPlanId, a later adoPlanId appends to its IDs.
            if (cliAdoPlanId.isEmpty()) {
                for (String planId : argumentValue.trim().split(",")) {
                    String trimmedId = planId.trim();
                    if (StringUtils.isNotBlank(trimmedId)) {
                        cliAdoPlanId.add(trimmedId);
                    }
                }
            }
        }  else if (consoleOption == ADO_TEST_RUN_NAME_CONSOLE_OPTION) {
            cliTestRunName = argumentValue.trim();
        } 
    }

    @Override
    public boolean isIntegrationActive(TestSuiteEntity testSuite) {
        trackingReport = new AzureDevOpsReport();
        String projectDir;
        // With no test suite, the current project's folder is used.
        if (testSuite == null) {
            ProjectEntity project = ProjectController.getInstance().getCurrentProject();
            projectDir = project.getFolderLocation();
        } else {
            projectDir = testSuite.getProject().getFolderLocation();
        }
        boolean isIntegrationEnabled = AzureIntegrationUtil.isIntegrationEnabled(projectDir);
        trackingReport.setIntegrationEnabled(isIntegrationEnabled);

        if (!isIntegrationEnabled) {
            return false;
        }

        AzureSettingStore settingStore = AzureSettingStore.getStore();
        if (!settingStore.isAutoSubmitTestRunEnabled()) {
            return false;
        }
        return true;
    }

    /**
     * Validates and applies integration parameters from the command line.
     * Returns true if parameters are valid or not applicable; false if invalid test plan IDs are provided.
     */
    private boolean checkAndSetConsoleArgs(List<String> planIdParams, String testRunNameParam, String buildDefIdParam,
            String releaseDefIdParam) {
        // When the helper reports a default upload, nothing is parsed and testPlanIds and
        // testRunName keep their current values.
        if (AzureReportIntegrationContributionHelper.isUploadedByDefault(planIdParams, testRunNameParam,
                buildDefIdParam, releaseDefIdParam)) {
            return true;
        }
        // Outside ProcessUtil.isKRE(), console arguments are ignored. resetArgumentsForKS has
        // already cleared the state, so the setting store supplies plan IDs and run name.
        if (!ProcessUtil.isKRE()) {
            return true;
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(StringConstants.MSG_INFO_PARAMETER_RECEIVED);
        if (planIdParams != null && !planIdParams.isEmpty()) {
            Set<Integer> parsedTestPlanIds = new HashSet<>();
            for (String planIdParam : planIdParams) {
                try {
                    int testPlanId = Integer.parseInt(planIdParam);
                    // Negative IDs take the same error path as non-numeric text. Zero is accepted,
                    // so "-5" is rejected while "0" passes.
                    if (testPlanId < 0) {
                        throw new NumberFormatException();
                    }
                    parsedTestPlanIds.add(testPlanId);
                } catch (NumberFormatException exception) {
                    // A single bad ID aborts the whole upload. IDs parsed before it are discarded
                    // and testPlanIds keeps its prior value.
                    NumberFormatException formattedException = new NumberFormatException(
                            MessageFormat.format(StringConstants.MSG_ERROR_INVALID_PARAMETER, planIdParam,
                                    ADO_TEST_PLAN_ID_OPTION));
                    LogUtil.printAndLogError(formattedException);
                    // testPlanIds is invalid, do not run uploading
                    return false;
                }
            }
            if (!parsedTestPlanIds.isEmpty()) {
                stringBuilder.append(" AzureTestPlanIds=" + parsedTestPlanIds);
                testPlanIds = parsedTestPlanIds;
            }
        }
        if (StringUtils.isNotEmpty(testRunNameParam)) {
            stringBuilder.append(" AzureTestRunName=" + testRunNameParam);
            // This reads the field rather than the parameter. Callers pass that same field, so
            // both hold the same text.
            testRunName = cliTestRunName;
        }

        if (StringUtils.isNotEmpty(buildDefIdParam)) {
            // check valid buildDefIdParam
            try {
                int buildDefId = Integer.parseInt(buildDefIdParam);
                if (buildDefId < 0) {
                    throw new NumberFormatException();
                }
                stringBuilder.append(" AzureBuildDefinitionId=" + buildDefIdParam);
            } catch (NumberFormatException exception) {
                NumberFormatException formattedException = new NumberFormatException(MessageFormat.format(
                        StringConstants.MSG_ERROR_INVALID_PARAMETER, buildDefIdParam, "adoBuildDefId (adoDefinitionId)"));
                LogUtil.printAndLogError(formattedException);
                // log error and continue to use setting store
            }
        }

        if (StringUtils.isNotEmpty(releaseDefIdParam)) {
            // check valid releaseDefIdParam
            try {
                int releaseDefId = Integer.parseInt(releaseDefIdParam);
                if (releaseDefId < 0) {
                    throw new NumberFormatException();
                }
                stringBuilder.append(" AzureReleaseDefinitionId=" + releaseDefIdParam);
            } catch (NumberFormatException exception) {
                NumberFormatException formattedException = new NumberFormatException(MessageFormat.format(
                        StringConstants.MSG_ERROR_INVALID_PARAMETER, releaseDefIdParam, "adoReleaseDefId"));
                LogUtil.printAndLogError(formattedException);
                // log error and continue to use setting store
            }
        }

        LogUtil.logInfo(stringBuilder.toString());
        return true;
    }

    /**
     * Duplicate plan IDs collapse in the set. An empty array gives an empty set, which callers
     * report as no test plan selected.
     */
    private Set<Integer> loadTestPlanIdsFromSettingStore(AzureSettingStore settingStore) {
        AzureTestPlanRef[] testPlans = settingStore.getAzureTestPlans();
        return Arrays.stream(testPlans)
                .map(plan -> plan.getId())
                .collect(Collectors.toSet());
    }

    @Override
    public void uploadTestSuiteCollectionResult(TestSuiteCollectionLogRecord collectionLogRecord)
            throws Exception {

        AzureSettingStore settingStore = AzureSettingStore.getStore();

        if (!settingStore.isIntegrationEnabled()) {
            // Disable integration to Azure
            return;
        }

        if (!settingStore.isAutoSubmitTestRunEnabled()) {
            LogUtil.logInfo(StringConstants.MSG_INFO_SUBMIT_TEST_RUN_IS_DISABLED);
            return;
        }

        // Reset arguments when not running in Runtime Engine
        resetArgumentsForKS();
        TestCaseUploadStatistics statistics = new TestCaseUploadStatistics();

        // This null check runs after the reset, before any remote call.
        if (collectionLogRecord == null || collectionLogRecord.getTestSuiteRecords() == null
                || collectionLogRecord.getTestSuiteRecords().size() <= 0) {
            return;
        }

        List<TestSuiteLogRecord> suiteLogRecordList = collectionLogRecord.getTestSuiteRecords();
        // Build and release definition IDs come from the first suite only and apply to every test
        // run created for the collection.
        String rawBuildDefinitionId = suiteLogRecordList.get(0).getAzurebBuildDefinitionId();
        String rawReleaseDefinitionId = suiteLogRecordList.get(0).getAzurebReleaseDefinitionId();

        if (!checkAndSetConsoleArgs(cliAdoPlanId, cliTestRunName, rawBuildDefinitionId, rawReleaseDefinitionId)) {
            // Invalid test plan IDs were provided
            return;
        }

        AzureProjectRef azureProject = settingStore.getIntegratedProject();
        if (azureProject == null) {
            LogUtil.logInfo(StringConstants.MSG_INFO_NO_PROJECT_SELECTED);
            return;
        }

        // Command-line plan IDs take precedence. A null or empty set falls back to every plan in
        // the setting store.
        testPlanIds = testPlanIds == null || testPlanIds.isEmpty() ? loadTestPlanIdsFromSettingStore(settingStore)
                : testPlanIds;

        if (testPlanIds.isEmpty()) {
            LogUtil.logInfo(StringConstants.MSG_INFO_NO_TEST_PLAN_SELECTED);
            return;
        }

        // Same precedence for the run name: the command-line value first, then the store value. An
        // empty result stops the upload.
        testRunName = StringUtils.isEmpty(testRunName) ? settingStore.getTestRunName() : testRunName;

        if (StringUtils.isEmpty(testRunName)) {
            LogUtil.logInfo(StringConstants.MSG_INFO_TEST_RUN_NAME_IS_EMPTY);
            return;
        }

        ProjectEntity project = ProjectController.getInstance().getCurrentProject();
        AzureCredential credential = settingStore.getCredential();

        // Map Test Cases to Test Points
        TestPointMappers allTestPointMappers = new TestPointMappers();
        List<TestConfigurationMapping> testConfigurationMappingList = settingStore.getTestConfigurationMappings();
        List<TestSuiteLogRecord> testSuitesHaveFailedOrErrorTestPoints = new ArrayList<>();
        // Suites with no mapped points are skipped. Only suites with failed or error points are
        // kept for attachment gathering.
        for (TestSuiteLogRecord suiteLog : suiteLogRecordList) {
            TestPointMappers mappersForCurrentTS = getAzureTestPointsWithKatalonTestCases(testConfigurationMappingList,
                    project, suiteLog, statistics);
            if (mappersForCurrentTS == null || mappersForCurrentTS.isEmpty()) {
                continue;
            }
            allTestPointMappers.addAll(mappersForCurrentTS);

            if (AzureReportIntegrationContributionHelper.doesTestSuiteHasFailedOrErrorTestPoints(suiteLog,
                    mappersForCurrentTS)) {
                // Store the TestSuite that have failed or error Test Points
                testSuitesHaveFailedOrErrorTestPoints.add(suiteLog);
            }
        }

        // With nothing mapped, no test run is created and the automation field update below is
        // skipped as well.
        if (allTestPointMappers.isEmpty()) {
            // LogRecord has no any Test Case Ids are integrated to Azure Test Point
            return;
        }

        // NumberUtils.toInt returns the store value for null or non-numeric text. For example,
        // "abc" gives the store value, "42" gives 42, and "-3" gives -3, which skips the build
        // lookup because of the >= 0 check below.
        int buildDefId = NumberUtils.toInt(rawBuildDefinitionId, settingStore.getBuildDefinitionId());
        int releaseDefId = NumberUtils.toInt(rawReleaseDefinitionId, settingStore.getReleaseDefinitionId());

        // -1 is passed to createTestRun when there is no build definition or no build is found.
        int buildNumberId = -1;
        if (buildDefId >= 0) {
            AzureBuildRef build = AzureIntegrationRequest.getLatestBuildNumber(credential, azureProject.getId(),
                    buildDefId);
            if (build != null) {
                buildNumberId = build.getId();
            }
        }
        AzureReleaseRef release = null;
        try {
            if (releaseDefId >= 0) {
                LogUtil.logInfo(
                        MessageFormat.format(StringConstants.MSG_INFO_GETTING_LATEST_RELEASE, releaseDefId));
                // Set latest release only when release environment is in-progress
                release = AzureIntegrationRequest.getLatestReleaseWithInProgressEnvironment(credential,
                        azureProject.getId(), releaseDefId);
                if (release == null) {
                    LogUtil.logInfo(MessageFormat
                            .format(StringConstants.MSG_INFO_LATEST_RELEASE_NOT_IN_PROGRESS, releaseDefId));
                }
            }
        } catch (AzureApiException exception) {
            LogUtil.logError(exception.getMessage());
            // Stop uploading when the release cannot be retrieved
            throw exception;
        }

        // A single comment lists every suite in the collection and is shared by all runs created
        // below.
        StringBuilder testRunComment = new StringBuilder(AzureMessagesConstants.MSG_COMMENT_EXECUTED_BY);
        for (TestSuiteLogRecord suiteLog : suiteLogRecordList) {
            testRunComment.append("\n")
                    .append(getTestSuiteInfoComment(suiteLog));
        }

        String azureProjectId = azureProject.getId();
        // One test run is created per test plan, covering only the points mapped in that plan.
        Map<Integer, TestPointMappers> testPointMappersByTestPlanId = allTestPointMappers
                .splitAndGroupByTestPlanId();
        for (Map.Entry<Integer, TestPointMappers> entry : testPointMappersByTestPlanId.entrySet()) {
            int testPlanId = entry.getKey();
            TestPointMappers testPointMappers = entry.getValue();
            int[] testPointIds = testPointMappers.getTestPointIds();

            LogUtil.logInfo(StringConstants.MSG_INFO_CREATING_TEST_RUN);

            AzureTestRun testRun = AzureIntegrationRequest.createTestRun(credential, azureProjectId, buildNumberId,
                    testRunName, testRunComment.toString(), testPlanId, testPointIds, release);
            LogUtil.logInfo(MessageFormat.format(StringConstants.MSG_INFO_CREATED_TEST_RUN, testRun.getId(), testRun.getUrl()));
            trackingReport.setTestRunCreated(true);

            LogUtil.logInfo(StringConstants.MSG_INFO_RETRIEVING_TEST_RESULTS);

            AzureTestCaseResultBody getTestCaseResultsBody = AzureIntegrationRequest.getTestCaseResults(credential,
                    azureProjectId, testRun);
            trackingReport.setAdoCreatedTestResultCount(getTestCaseResultsBody.getCount()); // tracking count of counted test result

            // The host name of the first suite is used for every result.
            AzureTestCaseResult[] updatedResults = AzureReportIntegrationContributionHelper.updateStatusForTestCaseResult(
                    suiteLogRecordList.get(0).getHostName(), allTestPointMappers, settingStore.getExecutionStatusMappings(),
                    getTestCaseResultsBody);
            LogUtil.logInfo(StringConstants.MSG_INFO_UPDATE_TEST_RESULTS);
            AzureIntegrationRequest.updateTestCaseResults(credential, azureProjectId, testRun,
                    updatedResults);

            // Attachments are gathered again for each plan's run, because each run receives its
            // own uploads.
            List<AzureTestAttachment> attachments = AzureReportIntegrationContributionHelper.getTestSuiteCollectionAttachments(
                    settingStore, collectionLogRecord, testSuitesHaveFailedOrErrorTestPoints);
            if (attachments != null && !attachments.isEmpty()) {
                for (AzureTestAttachment attachment : attachments) {
                    LogUtil.logInfo(MessageFormat.format(StringConstants.MSG_INFO_UPLOAD_ATTACHMENT,
                            attachment.getFileName()));
                    try {
                        AzureIntegrationRequest.uploadAttachment(credential, azureProjectId, testRun, attachment);

                        // A successful upload deletes an attachment file whose name contains
                        // ".zip". Files without an absolute path are left alone.
                        if (attachment.getAbsolutePath() == null) {
                            continue;
                        }
                        File attachmentFile = new File(attachment.getAbsolutePath());
                        if (attachment.getFileName() != null && attachment.getFileName().contains(".zip") && attachmentFile.exists()) {
                            attachmentFile.delete();
                        }
                    } catch (AzureApiException e) {
                        // Keep uploading attachments when there's an error
                    }
                }
            }

            LogUtil.logInfo(StringConstants.MSG_INFO_COMPLETING_TEST_RUN);

            AzureTestRun completedTestRun = AzureIntegrationRequest.completeTestRun(credential, azureProjectId,
                    testRun);
            LogUtil.logInfo(MessageFormat.format(StringConstants.MSG_INFO_COMPLETED_TEST_RUN, testRunName,
                    completedTestRun.getId(), testPlanId, completedTestRun.getUrl()));
        }
        
        // Update Automated Test Storage, Automated Test Name and Automated Test Id of the linked Azure Test Cases
        // using Test Case DisplayId
        try {
            LogUtil.logInfo(MessageFormat.format(StringConstants.MSG_INFO_START_UPDATING_AZURE_TEST_CASES_FIELDS,
                    collectionLogRecord.getId()));
            updateAzureTestCasesFields(suiteLogRecordList);
            LogUtil.logInfo(MessageFormat.format(StringConstants.MSG_INFO_UPDATED_AZURE_TEST_CASES_FIELDS,
                    collectionLogRecord.getId()));
            // The summary is printed only when at least one test case was skipped.
            statistics.logSummary();
        }
        catch (Exception e) {
            LogUtil.logError(e, MessageFormat.format(StringConstants.MSG_INFO_UPDATED_AZURE_TEST_CASES_FIELDS,
                    collectionLogRecord.getId()));
        }
    }

    @Override
    public void uploadTestSuiteResult(TestSuiteLogRecord suiteLogRecord) throws Exception {
        AzureSettingStore settingStore = AzureSettingStore.getStore();

        if (!settingStore.isIntegrationEnabled()) {
            // Disable integration to Azure
            return;
        }

        if (!settingStore.isAutoSubmitTestRunEnabled()) {
            LogUtil.logInfo(StringConstants.MSG_INFO_SUBMIT_TEST_RUN_IS_DISABLED);
            return;
        }

        // Reset arguments when not running in Runtime Engine
        resetArgumentsForKS();

        TestCaseUploadStatistics statistics = new TestCaseUploadStatistics();

        String rawBuildDefId = suiteLogRecord.getAzurebBuildDefinitionId();
        String rawReleaseDefId = suiteLogRecord.getAzurebReleaseDefinitionId();

        if (!checkAndSetConsoleArgs(cliAdoPlanId, cliTestRunName, rawBuildDefId, rawReleaseDefId)) {
            return;
        }

        AzureProjectRef azureProject = settingStore.getIntegratedProject();
        if (azureProject == null) {
            LogUtil.logInfo(StringConstants.MSG_INFO_NO_PROJECT_SELECTED);
            return;
        }

        testPlanIds = testPlanIds == null || testPlanIds.isEmpty() ? loadTestPlanIdsFromSettingStore(settingStore)
                : testPlanIds;

        if (testPlanIds.isEmpty()) {
            LogUtil.logInfo(StringConstants.MSG_INFO_NO_TEST_PLAN_SELECTED);
            return;
        }

        testRunName = StringUtils.isEmpty(testRunName) ? settingStore.getTestRunName() : testRunName;

        if (StringUtils.isEmpty(testRunName)) {
            LogUtil.logInfo(StringConstants.MSG_INFO_TEST_RUN_NAME_IS_EMPTY);
            return;
        }

        ProjectEntity project = ProjectController.getInstance().getCurrentProject();
        AzureCredential credential = settingStore.getCredential();

        // Map Test Cases to Test Points
        List<TestConfigurationMapping> testConfigurationMappingList = settingStore.getTestConfigurationMappings();
        TestPointMappers allTestPointMappers = getAzureTestPointsWithKatalonTestCases(testConfigurationMappingList,
                project, suiteLogRecord, statistics);

        if (allTestPointMappers == null || allTestPointMappers.isEmpty()) {
            // LogRecord has no any Test Case Ids are integrated to Azure Test Point
            return;
        }

        // Same fallback rule as the collection upload: null or non-numeric text uses the store
        // value, and a negative number disables the lookup.
        int buildDefId = NumberUtils.toInt(rawBuildDefId, settingStore.getBuildDefinitionId());
        int releaseDefId = NumberUtils.toInt(rawReleaseDefId, settingStore.getReleaseDefinitionId());

        int buildNumberId = -1;
        if (buildDefId >= 0) {
            AzureBuildRef build = AzureIntegrationRequest.getLatestBuildNumber(credential, azureProject.getId(),
                    buildDefId);
            if (build != null) {
                buildNumberId = build.getId();
            }
        }

        AzureReleaseRef release = null;
        try {
            if (releaseDefId >= 0) {
                LogUtil.logInfo(
                        MessageFormat.format(StringConstants.MSG_INFO_GETTING_LATEST_RELEASE, releaseDefId));
                // Set latest release only when release environment is in-progress
                release = AzureIntegrationRequest.getLatestReleaseWithInProgressEnvironment(credential,
                        azureProject.getId(), releaseDefId);
                if (release == null) {
                    LogUtil.logInfo(MessageFormat
                            .format(StringConstants.MSG_INFO_LATEST_RELEASE_NOT_IN_PROGRESS, releaseDefId));
                }
            }
        } catch (AzureApiException exception) {
            LogUtil.logError(exception.getMessage());
        }

        String azureProjectId = azureProject.getId();
        Map<Integer, TestPointMappers> testPointMappersByTestPlanId = allTestPointMappers
                .splitAndGroupByTestPlanId();
        for (Map.Entry<Integer, TestPointMappers> entry : testPointMappersByTestPlanId.entrySet()) {
            int testPlanId = entry.getKey();
            TestPointMappers testPointMappers = entry.getValue();
            int[] testPointIds = testPointMappers.getTestPointIds();

            LogUtil.logInfo(StringConstants.MSG_INFO_CREATING_TEST_RUN);

            String testRunComment = AzureMessagesConstants.MSG_COMMENT_EXECUTED_BY
                    + "\n" + getTestSuiteInfoComment(suiteLogRecord);
            AzureTestRun testRun = AzureIntegrationRequest.createTestRun(credential, azureProjectId, buildNumberId,
                    testRunName, testRunComment, testPlanId, testPointIds, release);
            LogUtil.logInfo(MessageFormat.format(StringConstants.MSG_INFO_CREATED_TEST_RUN, testRun.getId(), testRun.getUrl()));
            trackingReport.setTestRunCreated(true);

            LogUtil.logInfo(StringConstants.MSG_INFO_RETRIEVING_TEST_RESULTS);

            AzureTestCaseResultBody getTestCaseResultsBody = AzureIntegrationRequest.getTestCaseResults(credential,
                    azureProjectId, testRun);
            trackingReport.setAdoCreatedTestResultCount(getTestCaseResultsBody.getCount()); // tracking count of counted test result

            AzureTestCaseResult[] updatedResults = AzureReportIntegrationContributionHelper.updateStatusForTestCaseResult(suiteLogRecord.getHostName(), allTestPointMappers, settingStore.getExecutionStatusMappings(),
                    getTestCaseResultsBody);

            LogUtil.logInfo(StringConstants.MSG_INFO_UPDATE_TEST_RESULTS);

            AzureIntegrationRequest.updateTestCaseResults(credential, azureProjectId, testRun,
                    updatedResults);

            boolean doesTestSuiteHasFailedOrErrorTestPoints =
                    AzureReportIntegrationContributionHelper.doesTestSuiteHasFailedOrErrorTestPoints(
                            suiteLogRecord, allTestPointMappers);
            List<AzureTestAttachment> attachments = AzureReportIntegrationContributionHelper.getTestSuiteAttachments(
                    settingStore, suiteLogRecord, doesTestSuiteHasFailedOrErrorTestPoints);
            if (attachments != null && !attachments.isEmpty()) {
                for (AzureTestAttachment attachment : attachments) {
                    LogUtil.logInfo(MessageFormat.format(StringConstants.MSG_INFO_UPLOAD_ATTACHMENT,
                            attachment.getFileName()));
                    try {
                        // Uploaded files are left on disk in the single-suite path.
                        AzureIntegrationRequest.uploadAttachment(credential, azureProjectId, testRun, attachment);
                    } catch (AzureApiException e) {
                        // Keep uploading attachments when there's an error
                    }
                }
            }

            LogUtil.logInfo(StringConstants.MSG_INFO_COMPLETING_TEST_RUN);

            AzureTestRun completedTestRun = AzureIntegrationRequest.completeTestRun(credential, azureProjectId,
                    testRun);
            LogUtil.logInfo(MessageFormat.format(StringConstants.MSG_INFO_COMPLETED_TEST_RUN, testRunName,
                    completedTestRun.getId(), testPlanId, completedTestRun.getUrl()));
        }

        // Update Automated Test Storage, Automated Test Name and Automated Test Id of the linked Azure Test Cases
        // using Test Case DisplayId
        try {
            LogUtil.logInfo(MessageFormat.format(StringConstants.MSG_INFO_START_UPDATING_AZURE_TEST_CASES_FIELDS,
                    suiteLogRecord.getId()));
            updateAzureTestCasesFields(List.of(suiteLogRecord));
            LogUtil.logInfo(MessageFormat.format(StringConstants.MSG_INFO_UPDATED_AZURE_TEST_CASES_FIELDS,
                    suiteLogRecord.getId()));
            statistics.logSummary();
        }
        catch (Exception e) {
            LogUtil.logError(e, MessageFormat.format(StringConstants.MSG_INFO_UPDATED_AZURE_TEST_CASES_FIELDS,
                    suiteLogRecord.getId()));
        }
    }

    /**
     * Returns null when the log record is null or no test configuration suits the suite, and
     * returns empty mappers when no test case maps to a point. Counting rule: total rises once per
     * TestCaseLogRecord, uploaded rises when at least one point is found, and skipped rises when
     * no point is found but the ID property is non-blank.
     */
    private TestPointMappers getAzureTestPointsWithKatalonTestCases(
            List<TestConfigurationMapping> storedTestConfigurationMappingList, ProjectEntity project,
            TestSuiteLogRecord suiteLogRecord, TestCaseUploadStatistics statistics) throws Exception {
        if (suiteLogRecord == null) {
            return null;
        }
        TestPointMappers mappers = new TestPointMappers();
        String testSuiteId = suiteLogRecord.getId();
        TestSuiteEntity testSuite = TestSuiteController.getInstance().getTestSuiteByDisplayId(testSuiteId, project);

        List<Integer> configurationIdList = ExecutionMappingUtil.getSuitableConfigurations(suiteLogRecord,
                storedTestConfigurationMappingList);
        if (configurationIdList.isEmpty()) {
            LogUtil.logInfo(MessageFormat
                    .format(StringConstants.MSG_INFO_NO_SUITABLE_TEST_CONFIGURATION, testSuite.getName()));
            return null;
        }

        // Track skipped test case IDs
        List<String> skippedTestCaseIds = new ArrayList<>();
        
        for (ILogRecord logRecord : suiteLogRecord.filterFinalTestCasesResult()) {
            if (!(logRecord instanceof TestCaseLogRecord)) {
                continue;
            }

            statistics.incrementTotal();
            TestCaseLogRecord testCaseLogRecord = (TestCaseLogRecord) logRecord;
            List<AzureTestPoint> testCasePoints = new ArrayList<>();
            try {
                testCasePoints = getTestPoints(testSuite, testCaseLogRecord, suiteLogRecord,
                        configurationIdList);
            } catch (Exception e) {
                LogUtil.logError(e);
                throw e;
            }

            if (!testCasePoints.isEmpty()) {
                for (AzureTestPoint point : testCasePoints) {
                    mappers.add(point, testCaseLogRecord);
                }
                statistics.incrementUploaded();
                continue;
            }
            // Case: no test point was found for this test case
            
            TestCaseEntity testCaseEntity = TestCaseController.getInstance()
                    .getTestCaseByDisplayId(testCaseLogRecord.getId());

            IntegratedEntity testCaseIntegratedEntity = AzureIntegrationUtil.getIntegratedEntity(testCaseEntity);
            if (testCaseIntegratedEntity == null) {
                continue;
            }

            // The raw property is parsed here without parseVariablesFromInput.
            String rawTestCaseIds = (String) testCaseIntegratedEntity.getProperties()
                    .get("azure.testcase.ids");

            if (StringUtils.isNotBlank(rawTestCaseIds)) {
                statistics.incrementSkipped();
                
                // Parse and track the test case IDs that were skipped
                Set<String> parsedIds = EntityTagUtil.parse(rawTestCaseIds);
                skippedTestCaseIds.addAll(parsedIds);
            }
        }
        
        // Log summary of skipped test cases with their IDs
        if (!skippedTestCaseIds.isEmpty()) {
            // Limit the number of IDs to show to avoid overwhelming logs
            int maxExamples = 3;
            // Duplicate IDs across test cases are kept. For example, five skipped IDs 1 to 5 show
            // as "1, 2, 3... (and 2 more)".
            List<String> exampleIds = skippedTestCaseIds.stream().limit(maxExamples).collect(Collectors.toList());
            
            String testCaseIdsDisplay = String.join(", ", exampleIds);
            if (skippedTestCaseIds.size() > maxExamples) {
                int remaining = skippedTestCaseIds.size() - maxExamples;
                testCaseIdsDisplay += "... (and " + remaining + " more)";
            }
            
            LogUtil.logInfo(MessageFormat.format(StringConstants.MSG_WARNING_SKIPPED_TEST_CASE_IDS, 
                    testCaseIdsDisplay, testPlanIds));
        }

        return mappers;
    }

    /**
     * Looks the test case up by log id, substitutes variables in the linked ID text, then
     * gathers points for each valid Azure ID across every suite in testPlanIds. Returns an empty
     * list when the test case has no Azure integration.
     */
    private List<AzureTestPoint> getTestPoints(TestSuiteEntity testSuiteEntity, TestCaseLogRecord testLogEntity,
            TestSuiteLogRecord suiteLog,
            List<Integer> configurationIdList) throws Exception {
        TestCaseEntity testCaseEntity = TestCaseController.getInstance()
                .getTestCaseByDisplayId(testLogEntity.getId());

        IntegratedEntity testCaseIntegratedEntity = AzureIntegrationUtil.getIntegratedEntity(testCaseEntity);
        if (testCaseIntegratedEntity == null) {
            return new ArrayList<>();
        }

        String rawTestCaseIds = (String) testCaseIntegratedEntity.getProperties()
                .get("azure.testcase.ids");
        rawTestCaseIds = AzureReportIntegrationContributionHelper.parseVariablesFromInput(rawTestCaseIds, testLogEntity);
        
        // Only add if there are valid test case Ids
        if (StringUtils.isNotBlank(rawTestCaseIds)) {
            // A test case is counted as integrated once its ID text is non-blank, even if no test
            // point is found for it later.
            trackingReport.addIntegratedTestCase(testLogEntity);
        }

        AzureSettingStore settingStore = AzureSettingStore.getStore();
        AzureCredential credential = settingStore.getCredential();
        AzureProjectRef azureProject = settingStore.getIntegratedProject();

        boolean isSubmitMultipleTestPointsEnabled = settingStore.isSubmitMultipleTestPointsEnabled();
        List<AzureTestPoint> testPoints = new ArrayList<AzureTestPoint>();
        for (String id : EntityTagUtil.parse(rawTestCaseIds)) {
            // IDs that fail isPositiveInteger are skipped, so Integer.parseInt below never sees
            // them.
            if (!AzureIntegrationUtil.isPositiveInteger(id)) {
                continue;
            }
            int testCaseId = Integer.parseInt(id);

            // One suite lookup per ID, then one test point request per suite, so the number of
            // remote calls grows with IDs times suites.
            List<AzureTestSuiteRef> testSuiteOfTestCase = AzureIntegrationUtil.getTestSuiteRefs(credential,
                    testPlanIds, testCaseId);
            if (testSuiteOfTestCase == null || testSuiteOfTestCase.isEmpty()) {
                continue;
            }

            List<AzureTestPoint> testPointsOfTestCase = new ArrayList<>();
            for (AzureTestSuiteRef testSuite : testSuiteOfTestCase) {
                AzureTestPointList testPointsByTestSuite = AzureIntegrationRequest.getTestPointListByTestCase(
                        credential, azureProject.getId(), testSuite.getTestPlan().getId(), testSuite.getId(),
                        testCaseId);
                if (testPointsByTestSuite == null || testPointsByTestSuite.getCount() <= 0) {
                    continue;
                }
                testPointsOfTestCase.addAll(Arrays.asList(testPointsByTestSuite.getValue()));
            }
            if (testPointsOfTestCase.isEmpty()) {
                continue;
            }

            // Configuration filtering comes first, so only the points of the run's configurations
            // count; the result for one ID may still hold several when multiple submission is enabled.
            testPointsOfTestCase = AzureReportIntegrationContributionHelper.filterTestPointsByConfigurationIdList(
                    testPointsOfTestCase, configurationIdList);

            // Skip test cases with several test points unless submitting multiple test points is enabled
            if (testPointsOfTestCase.size() > 1 && !isSubmitMultipleTestPointsEnabled) {
                LogUtil.logInfo(
                        MessageFormat.format(StringConstants.MSG_INFO_DUPLICATE_TEST_POINTS, testCaseId,
                                AzureReportIntegrationContributionHelper.getTestPointsIdString(testPointsOfTestCase)));
                continue;
            }

            testPoints.addAll(testPointsOfTestCase);
        }

        return testPoints;
    }
    
    /**
     * Updates the automated test fields of the Azure Test Cases linked to each test case in suiteLogRecordList.
     * @param suiteLogRecordList list of TestSuiteLogRecord
     * @throws Exception
     */
    private void updateAzureTestCasesFields(
            List<TestSuiteLogRecord> suiteLogRecordList) throws Exception {
        if (suiteLogRecordList == null || suiteLogRecordList.isEmpty()) {
            return;
        }

        AzureSettingStore settingStore = AzureSettingStore.getStore();
        AzureCredential credential = settingStore.getCredential();
        boolean shouldOverrideExistingAutomationFields = settingStore.isOverrideExistingAutomationFieldsEnabled();

        // Work items are sent in batches of 200
        Map<Integer, AzureUpdateWorkItemsBatchReqBodyItem.Builder> currentHashMapBatch = new HashMap<>(200);
        // String[] uses identity equality, so this set never merges two errors with the same text.
        // Each error added is logged once.
        Set<String[]> bulkUpdateErrors = new HashSet<>();

        for (TestSuiteLogRecord suiteLogRecord : suiteLogRecordList) {
            for (ILogRecord logRecord : suiteLogRecord.filterFinalTestCasesResult()) {
                if (!(logRecord instanceof TestCaseLogRecord)) {
                    continue;
                }

                TestCaseLogRecord testCaseLogRecord = (TestCaseLogRecord) logRecord;
                
                Set<String> linkedAzureTestCaseIds = getLinkedAzureTestCaseIds(testCaseLogRecord);
                for (String id : linkedAzureTestCaseIds) {
                    // Retrieve valid Azure Test Case IDs (skip invalid IDs)
                    if (!AzureIntegrationUtil.isPositiveInteger(id)) {
                        continue;
                    }
                    // Convert the valid Azure Test Case ID to an integer for Azure API operations
                    int azureTestCaseId = Integer.parseInt(id);

                    // Skip if the test case was already processed and overriding is not enabled
                    if (!shouldOverrideExistingAutomationFields && currentHashMapBatch.containsKey(azureTestCaseId)) {
                        continue;
                    }
                    
                    AzureUpdateWorkItemsBatchReqBodyItem.Builder witBuilderBatch = createAzureWorkItemBuilderBatch(azureTestCaseId, testCaseLogRecord);
                    currentHashMapBatch.put(azureTestCaseId, witBuilderBatch);
                    
                    // Filtering runs before the size check because it can drop entries. If the
                    // batch falls below 200 after filtering, it keeps filling instead of being
                    // sent, so each request carries at most 200 items.
                    if (!shouldOverrideExistingAutomationFields && currentHashMapBatch.size() >= 200) {
                        filterOutAzureUpdateWorkItemBodyFields(currentHashMapBatch);
                    }
                    // If the batch is full, process and reset it
                    if (currentHashMapBatch.size() >= 200) {
                        List<AzureUpdateWorkItemsBatchReqBodyItem> updateWorkItems = currentHashMapBatch.values()
                        .stream().map(AzureUpdateWorkItemsBatchReqBodyItem.Builder::build)
                        .collect(Collectors.toList());
                        // Bulk update current batch's work items and add errors to bulkUpdateErrors Set
                        AzureUpdateWorkItemsBatchResBody response = AzureIntegrationRequest.bulkUpdateWorkItems(credential, updateWorkItems.toArray(new AzureUpdateWorkItemsBatchReqBodyItem[updateWorkItems.size()]));
                        bulkUpdateErrors.addAll(getErrorsFromBulkUpdateResponse(response, updateWorkItems));
                        currentHashMapBatch.clear();
                    }
                }
            }
        }

        // Filter out fields to remove from the remaining update data
        if(!shouldOverrideExistingAutomationFields) {
            filterOutAzureUpdateWorkItemBodyFields(currentHashMapBatch);
        }

        // Send any remaining data that didn't reach the batch limit
        if (!currentHashMapBatch.isEmpty()) {
            List<AzureUpdateWorkItemsBatchReqBodyItem> updateWorkItems = currentHashMapBatch.values()
            .stream().map(AzureUpdateWorkItemsBatchReqBodyItem.Builder::build)
            .collect(Collectors.toList());
            // Bulk update current batch's work items and add errors to bulkUpdateErrors Set
            AzureUpdateWorkItemsBatchResBody response = AzureIntegrationRequest.bulkUpdateWorkItems(credential, updateWorkItems.toArray(new AzureUpdateWorkItemsBatchReqBodyItem[updateWorkItems.size()]));
            bulkUpdateErrors.addAll(getErrorsFromBulkUpdateResponse(response, updateWorkItems));
            currentHashMapBatch.clear();
        }

        // Log any errors that occurred
        if (!bulkUpdateErrors.isEmpty()) {
            // A null ID marks a failure reported for the whole batch rather than for one item.
            for (String[] error : bulkUpdateErrors) {
                String testCaseIdText = error[0] == null ? "" : String.format("(ID: %s) ", error[0]);
                String errorMessage = error[1];
                LogUtil.logError(MessageFormat.format(
                        StringConstants.MSG_ERROR_CANNOT_UPDATE_AZURE_TEST_CASE_ID_FIELDS, 
                        testCaseIdText, 
                        errorMessage
                ));
            }
        }
    }

    /**
     * Fetches fields from work items in the current batch to filter out fields 
     * that should not be updated.
     *
     * @param currentBatch the map containing Azure test case IDs and corresponding 
     *                     {@link AzureUpdateWorkItemsBatchReqBodyItem.Builder} objects.
     */
    private void filterOutAzureUpdateWorkItemBodyFields(Map<Integer, AzureUpdateWorkItemsBatchReqBodyItem.Builder> currentBatch) {
        // Any exception while fetching or filtering is logged, and the batch is sent unfiltered
        // with all three operations per item.
        if (currentBatch == null || currentBatch.isEmpty()) {
            return;
        }
    
        try {
            // Fetch the list of work items' fields from Azure
            List<AzureGetWorkItemsBatchResBodyItem> azureTestCasesInfo = fetchAzureTestCasesInfo(currentBatch);
    
            // Remove fields from the batch based on the fetched data
            removeAzureUpdateWorkItemBodyFields(currentBatch, azureTestCasesInfo);
        } catch (Exception e) {
            LogUtil.logError(e, "An exception occurred while filtering Azure update work item body fields");
        }
    }

    /**
     * Fetches fields from work items in the current batch.
     *
     * @param currentBatch the map containing Azure test case IDs and corresponding 
     *                     {@link AzureUpdateWorkItemsBatchReqBodyItem.Builder} objects.
     * @return a list of {@link AzureGetWorkItemsBatchResBodyItem} containing the fields of the work items.
     */
    private List<AzureGetWorkItemsBatchResBodyItem> fetchAzureTestCasesInfo(Map<Integer, AzureUpdateWorkItemsBatchReqBodyItem.Builder> currentBatch)
        throws AzureApiException {
        AzureSettingStore settingStore = AzureSettingStore.getStore();
        if (settingStore == null) {
            return Collections.emptyList();
        }

        AzureCredential credential = settingStore.getCredential();
        if (credential == null) {
            return Collections.emptyList();
        }

        // Non-positive IDs are not fetched, so their items stay in the batch unfiltered.
        List<Integer> workItemIds = currentBatch.keySet().stream()
                .filter(Objects::nonNull)
                .filter(witId -> witId > 0)
                .collect(Collectors.toList());

        if (workItemIds.isEmpty()) {
            return Collections.emptyList();
        }

        AzureGetWorkItemsBatchReqBody getWIBatchReqBody = new AzureGetWorkItemsBatchReqBody(
                workItemIds,
                List.of(
                        "Microsoft.VSTS.TCM.AutomatedTestId",
                        "Microsoft.VSTS.TCM.AutomatedTestName",
                        "Microsoft.VSTS.TCM.AutomatedTestStorage"
                ));
        
        AzureGetWorkItemsBatchResBody response =
        AzureIntegrationRequest.bulkRetrieveWorkItemsBatch(credential, getWIBatchReqBody);

        // An empty or missing response yields an empty list, which leaves the batch unfiltered.
        if (response == null || response.getValue() == null || response.getValue().isEmpty()) {
            return Collections.emptyList();
        }
    
        return response.getValue().stream()
                .filter(Objects::nonNull) // Remove null items
                .filter(item -> item.getFields() != null) // Ensure fields exist
                .collect(Collectors.toList());
    }

    /**
     * Removes fields from the current batch that should not be updated based on the fetched work item data.
     *
     * @param currentBatch the map containing Azure test case IDs and corresponding 
     *                     {@link AzureUpdateWorkItemsBatchReqBodyItem.Builder} objects.
     * @param azureTestCasesInfo the list of {@link AzureGetWorkItemsBatchResBodyItem} fetched from Azure.
     */
    private void removeAzureUpdateWorkItemBodyFields(
            Map<Integer, AzureUpdateWorkItemsBatchReqBodyItem.Builder> currentBatch,
            List<AzureGetWorkItemsBatchResBodyItem> azureTestCasesInfo) {
        
        // If there are no items to process, return early
        if (azureTestCasesInfo.isEmpty()) {
            return;
        }
        
        // If the same ID appears twice in the response, the later item is used.
        Map<Integer, AzureGetWorkItemsBatchResBodyItem> azureTestCasesInfoMap = azureTestCasesInfo.stream()
                .collect(Collectors.toMap(
                        AzureGetWorkItemsBatchResBodyItem::getId,
                        item -> item,
                        (existing, replacement) -> replacement // Keep the last item in case of duplicates
                ));      

        // List to collect work item IDs to remove from currentBatch
        List<Integer> keysToRemove = new ArrayList<>();

        // Removals are collected and applied after the loop, because removing from a HashMap
        // inside forEach throws ConcurrentModificationException.
        currentBatch.forEach((witId, item) -> {
            // If the item is null, add the ID to the removal list
            if (item == null) {
                keysToRemove.add(witId);
                return;
            }

            // Retrieve fetched item corresponding to the current work item ID
            AzureGetWorkItemsBatchResBodyItem azureTestCaseInfo = azureTestCasesInfoMap.get(witId);

            // Items with no fetched info keep all three operations and overwrite whatever Azure
            // holds.
            if (azureTestCaseInfo != null) {
                boolean shouldRemoveCurrentWitId = processUpdateWorkItemBodyFieldsAndDecideToRemove(item, azureTestCaseInfo, witId);

                if (shouldRemoveCurrentWitId) {
                    keysToRemove.add(witId);
                }
            }
        });

        // Remove flagged keys from currentBatch after iteration
        if (!keysToRemove.isEmpty()) {
            currentBatch.keySet().removeAll(keysToRemove);
        }
    }

    /**
     * Processes work item body fields and determines whether the work item should be removed from the batch.
     *
     * @param item the {@link AzureUpdateWorkItemsBatchReqBodyItem.Builder} currently being evaluated.
     * @param azureTestCaseInfo the {@link AzureGetWorkItemsBatchResBodyItem} fetched from Azure.
     * @param witId the Azure Work Item Test Case ID.
     * @return boolean indicating whether this work item should be removed from the batch.
     */
    private boolean processUpdateWorkItemBodyFieldsAndDecideToRemove(
            AzureUpdateWorkItemsBatchReqBodyItem.Builder item,
            AzureGetWorkItemsBatchResBodyItem azureTestCaseInfo,
            int witId) {
        
        // getFields is non-null here because fetchAzureTestCasesInfo keeps only items that have
        // fields.
        Map<String, String> fields = azureTestCaseInfo.getFields();
        // Check if each field exists
        boolean hasAutomatedTestId = StringUtils.isNotEmpty(fields.get("Microsoft.VSTS.TCM.AutomatedTestId"));
        boolean hasAutomatedTestName = StringUtils.isNotEmpty(fields.get("Microsoft.VSTS.TCM.AutomatedTestName"));
        boolean hasAutomatedTestStorage = StringUtils.isNotEmpty(fields.get("Microsoft.VSTS.TCM.AutomatedTestStorage"));

        // The message is logged only for name or storage. An existing AutomatedTestId alone is
        // stripped without a log line.
        if (hasAutomatedTestName || hasAutomatedTestStorage) {
            logFieldUpdateSkipped(hasAutomatedTestName, hasAutomatedTestStorage, witId);
        }

        // If all required fields exist, flag the current work item for removal from the batch
        if (hasAutomatedTestId && hasAutomatedTestName && hasAutomatedTestStorage) {
            return true;
        }

        // Remove specific fields that already exist
        if (hasAutomatedTestId) {
            item.removeBodyOperation("Microsoft.VSTS.TCM.AutomatedTestId");
        }
        if (hasAutomatedTestName) {
            item.removeBodyOperation("Microsoft.VSTS.TCM.AutomatedTestName");
        }
        if (hasAutomatedTestStorage) {
            item.removeBodyOperation("Microsoft.VSTS.TCM.AutomatedTestStorage");
        }

        return false;
    }

    /**
     * Logs a message indicating why certain fields were skipped for update.
     *
     * @param hasAutomatedTestName whether the Automated Test Name field exists.
     * @param hasAutomatedTestStorage whether the Automated Test Storage field exists.
     * @param witId the Azure Work Item Test Case ID.
     */
    private void logFieldUpdateSkipped(boolean hasAutomatedTestName, boolean hasAutomatedTestStorage, int witId) {
        String[] fieldsExisted;
        String pluralText;
    
        if (hasAutomatedTestName && hasAutomatedTestStorage) {
            fieldsExisted = new String[]{"Automated test name", "Automated test storage"};
            pluralText = "values in these fields.";
        } else if (hasAutomatedTestName) {
            fieldsExisted = new String[]{"Automated test name"};
            pluralText = "a value in this field.";
        } else { // hasAutomatedTestStorage must be true
            fieldsExisted = new String[]{"Automated test storage"};
            pluralText = "a value in this field.";
        }
    
        LogUtil.logError(MessageFormat.format(
                StringConstants.MSG_ERROR_CANNOT_UPDATE_AZURE_TEST_CASE_ID_DUE_TO_EXISTED_FIELDS,
                String.join(", ", fieldsExisted), witId, pluralText));
    }
        
    /**
     * Retrieves the Azure Test Case IDs linked to the given TestCaseLogRecord.
     *
     * @param testCaseLogRecord the test case log record containing test case details.
     * @return a Set of Azure Test Case IDs linked to the test case.
     * @throws Exception if an error occurs while fetching the test case entity.
     */
    private Set<String> getLinkedAzureTestCaseIds(TestCaseLogRecord testCaseLogRecord) throws Exception {
        if (testCaseLogRecord == null) {
            return Set.of();
        }
        
        // Fetch the test case entity from the project using its display ID
        TestCaseEntity testCaseEntity = TestCaseController.getInstance().getTestCaseByDisplayId(testCaseLogRecord.getId());
        // Retrieve the integration entity (metadata) associated with the test case
        IntegratedEntity testCaseIntegratedEntity = AzureIntegrationUtil.getIntegratedEntity(testCaseEntity);
        if (testCaseIntegratedEntity == null) {
            return Set.of();
        }
        // Extract the Azure test case IDs from the properties of the integration entity
        String rawTestCaseIds = (String) testCaseIntegratedEntity.getProperties().get("azure.testcase.ids");
        rawTestCaseIds = AzureReportIntegrationContributionHelper.parseVariablesFromInput(rawTestCaseIds, testCaseLogRecord);
        return EntityTagUtil.parse(rawTestCaseIds);
    }
    
    /**
     * Creates a batch of operations to update an Azure Test Case work item.
     *
     * @param azureTestCaseId   the ID of the Azure Test Case.
     * @param testCaseLogRecord the test case record containing test details.
     * @return a builder for the batch update request, or null if input is invalid.
     */
    private AzureUpdateWorkItemsBatchReqBodyItem.Builder createAzureWorkItemBuilderBatch(int azureTestCaseId, TestCaseLogRecord testCaseLogRecord) {
        // Validate input: test case ID must not be negative, and record must exist
        if (azureTestCaseId < 0 || testCaseLogRecord == null) {
            return null;
        }
        
        // Storage and ID both take the log record's ID. The name keeps only the part after the
        // last "/", so "Folder/Sub/Login" becomes "Login"; a name without "/" is used whole.
        String azureAutomatedTestStorage = testCaseLogRecord.getId();
        String azureAutomatedTestName = testCaseLogRecord.getName();

        // Extract the simple name from the full test name if it contains a path separator
        if (azureAutomatedTestName.lastIndexOf("/") >= 0) {
            azureAutomatedTestName = azureAutomatedTestName.substring(azureAutomatedTestName.lastIndexOf("/") + 1, azureAutomatedTestName.length());
        }

        String azureAutomatedTestId = testCaseLogRecord.getId();
        
        // Build the request payload for the Azure Test Case update
        // - Sets the appropriate HTTP method and URI
        // - Configures the Content-Type header for JSON Patch operations
        // - Adds required fields for Automated Test Storage, Name, and ID
        return AzureUpdateWorkItemsBatchReqBodyItem.builder()
        .workItemId("" + azureTestCaseId)
        .method(HttpMethod.PATCH)
        .uri(AzureAPIProvider.getWorkItemBatchUri(azureTestCaseId))
        .headers(
                Map.of(
                        "Content-Type", "application/json-patch+json"))
        .addBodyOperation("Microsoft.VSTS.TCM.AutomatedTestStorage",
                new AzureOperation(AzureOperationType.add,
                        "/fields/Microsoft.VSTS.TCM.AutomatedTestStorage", azureAutomatedTestStorage))
        .addBodyOperation("Microsoft.VSTS.TCM.AutomatedTestName",
                new AzureOperation(AzureOperationType.add,
                        "/fields/Microsoft.VSTS.TCM.AutomatedTestName", azureAutomatedTestName))
        .addBodyOperation("Microsoft.VSTS.TCM.AutomatedTestId",
                new AzureOperation(AzureOperationType.add,
                        "/fields/Microsoft.VSTS.TCM.AutomatedTestId", azureAutomatedTestId));
    }
    
    /**
     * Extracts error messages from the Azure bulk update response.
     *
     * @param response the Azure bulk update response body.
     * @param workItemBatchList the list of work items that were updated in the batch.
     * @return a set containing error details from the response.
     *         Each entry in the set is a String array where:
     *         - Index [0] contains the work item ID (may be null if not available).
     *         - Index [1] contains the error message describing the failure.
     */
    private Set<String[]> getErrorsFromBulkUpdateResponse(
            AzureUpdateWorkItemsBatchResBody response,
            List<AzureUpdateWorkItemsBatchReqBodyItem> workItemBatchList) {
        
        // Return an empty set if the response or work item batch list is null/empty
        if (response == null || workItemBatchList == null || workItemBatchList.isEmpty()) {
            return Set.of();
        }

        Set<String[]> errors = new HashSet<>();

        // Case 1: Response item count matches request items count
        if (response.getCount() == workItemBatchList.size()) {
            for (int index = 0; index < response.getCount(); index++) {
                AzureUpdateWorkItemsBatchResBodyItem bodyItem = response.getValue().get(index);

                // Ignore successful responses
                if (bodyItem.getCode() == 200) {
                    continue;
                }

                String workItemId = workItemBatchList.get(index).getWorkItemId();
                String errorMessage = extractErrorMessageFromBody(bodyItem.getCode(), bodyItem.getBody());
                errors.add(new String[]{workItemId, errorMessage});
            }
            return errors;
        }

        // Case 2: A single response item for the whole request
        AzureUpdateWorkItemsBatchResBodyItem bodyItem = response.getValue().get(0);

        // Ignore successful responses
        if (bodyItem.getCode() == 200) {
            return errors;
        }

        String errorMessage = extractErrorMessageFromBody(bodyItem.getCode(), bodyItem.getBody());
        errors.add(new String[]{null, errorMessage});
        return errors;
    }

    /**
     * Extracts the error message from the response body.
     *
     * @param statusCode the HTTP status code.
     * @param bodyJson   JSON string from which the error message is to be extracted.
     * @return the error message extracted from the body, or a default message based on the status code.
     */
    private String extractErrorMessageFromBody(int statusCode, String bodyJson) {
        // Messages are checked in this order: value.Message, then errorMessage, then the raw body.
        // For example, code 400 with {"value":{"Message":"x"}} gives "Status code 400 - x". A body
        // that is not a JSON object, or whose fields have other types, falls through to the raw
        // body.
        String statusCodeMsg = "Status code " + statusCode;

        // Return the default status code message if the body is null or blank
        if (StringUtils.isBlank(bodyJson)) {
            return statusCodeMsg;
        }

        // Try to parse the JSON body to extract a meaningful error message
        try {
            Gson gson = new GsonBuilder().create();
            Type type = new TypeToken<Map<String, Object>>() {}.getType();
            Map<String, Object> body = gson.fromJson(bodyJson, type);

            // If the body is null or empty, return the status code and raw body
            if (body == null || body.isEmpty()) {
                return statusCodeMsg + " - " + bodyJson;
            }

            // Extract error message from "value" object
            Map<String, Object> value = (Map<String, Object>) body.get("value");
            if (value != null) {
                String errorMessage = (String) value.get("Message");
                if (StringUtils.isNotBlank(errorMessage)) {
                    return statusCodeMsg + " - " + errorMessage;
                }
            }

            // Try to extract error message from "errorMessage" field
            String errorMessage = (String) body.get("errorMessage");
            if (StringUtils.isNotBlank(errorMessage)) {
                return statusCodeMsg + " - " + errorMessage;
            }
        } catch (Exception e) {
            // Silently fail and return default error message below
        }

        // Return the status code with the original body JSON if no error message was extracted
        return statusCodeMsg + " - " + bodyJson;
    }
    
    /**
     * cliTestRunName is not cleared, but outside ProcessUtil.isKRE() checkAndSetConsoleArgs
     * returns before assigning it.
     */
    private void resetArgumentsForKS() {
        // Console arguments are kept when running in Runtime Engine
        if (ProcessUtil.isKRE()) {
            return;
        }
        // This is an empty set rather than null. Callers treat both the same way and fall back to
        // the setting store.
        testPlanIds = Collections.emptySet();
        testRunName = "";
        cliAdoPlanId = new ArrayList<>();
    }

    @Override
    public boolean isNeededTrackingData() {
        return true;
    }

    @Override
    public Map<String, Object> getTrackingProperties() {
        if (trackingReport == null) {
            return new HashMap<>();
        }

        Map<String, Object> properties = new HashMap<String, Object>();
        boolean isIntegrationEnabled = trackingReport.isIntegrationEnabled();
        properties.put("ado_integration_enabled", isIntegrationEnabled);
        // Run and count keys are present only when integration is enabled.
        if (isIntegrationEnabled) {
            properties.put("ado_testrun_created", trackingReport.isTestRunCreated());
            properties.put("ado_testcases_integrated_count", trackingReport.getAdoIntegratedTestCaseCount());
            properties.put("ado_testresults_created_count", trackingReport.getAdoCreatedTestResultCount());
        }

        return properties;
    }

    @Override
    public void fetchRemoteSettings() {
    }

    /**
     * This changes the global RunConfiguration to this suite's execution setting file before
     * reading "Name" and the general properties. After a loop over several suites, the last
     * suite's settings remain loaded.
     */
    private String getTestSuiteInfoComment(TestSuiteLogRecord logRecord) {
        File executionSettingFile = ReportController.getInstance().getExecutionSettingFile(logRecord.getLogFolder());
        RunConfiguration.setExecutionSettingFile(executionSettingFile.getAbsolutePath());

        Object runWith = RunConfiguration.getProperty("Name");
        runWith = runWith == null ? "N/A" : runWith;

        Map<String, Object> generalSettings = RunConfiguration.getExecutionGeneralProperties();
        Object executionProfile = generalSettings.getOrDefault("executionProfile", "N/A");
        
        return MessageFormat.format(AzureMessagesConstants.MSG_COMMENT_TS_INFO_FORMAT, logRecord.getId(),
                executionProfile, runWith);
    }

    @Override
    public boolean isIntegrationEnabled() {
        AzureSettingStore settingStore = AzureSettingStore.getStore();
        return settingStore.isIntegrationEnabled();
    }

    @Override
    public boolean canUploadTestSuiteCollectionReport() {
        AzureSettingStore settingStore = AzureSettingStore.getStore();
        // Requires a selected project with a non-empty ID, in addition to both enabled flags.
        if (settingStore.isIntegrationEnabled() && settingStore.isAutoSubmitTestRunEnabled()
                && settingStore.getIntegratedProject() != null
                && !settingStore.getIntegratedProject().getId().isEmpty()) {
            return true;
        }

        return false;
    }
    
    @Override
    public boolean isAllowedGenerateTestSuiteReportWhenRunningTestSuiteCollection() {
        // Suite reports are not produced during a collection run; uploadTestSuiteCollectionResult
        // covers those suites.
        return false;
    }

    @Override
    public boolean isAllowedGenerateReport(TestSuiteEntity testSuite) {
        // Besides answering, this resets the tracking report through isIntegrationActive.
        return isIntegrationActive(testSuite);
    }

    /**
     * Counters belong to one upload call and are shared by every suite that call maps.
     */
    private static class TestCaseUploadStatistics {
        private int totalTestCases = 0;
        private int skippedTestCases = 0;
        private int uploadedTestCases = 0;

        void incrementTotal() {
            this.totalTestCases++;
        }

        void incrementSkipped() {
            this.skippedTestCases++;
        }

        void incrementUploaded() {
            this.uploadedTestCases++;
        }

        /**
         * Checks if there are any skipped test cases.
         *
         * @return true if there is at least one skipped test case
         */
        boolean hasSkippedTestCases() {
            return this.skippedTestCases > 0;
        }

        /**
         * Logs a summary of the uploaded, total and skipped test cases
         * when at least one test case was skipped.
         */
        void logSummary() {
            if (hasSkippedTestCases()) {
                LogUtil.logInfo(
                        MessageFormat.format(
                                StringConstants.MSG_INFO_UPLOAD_SUMMARY,
                                this.uploadedTestCases, this.totalTestCases, this.skippedTestCases));
            }
        }
    }
}
