/*
 * Declares the program-wide face of the test-management integration. It groups the project's
 * stored setting and integration flags, the session lifecycle (signing in, adopting a session,
 * reloading, renewing the token) with the request options that come from it, and queries and
 * uploads against the server. Most server methods match ITestOpsService methods of the same name
 * but leave out the request-options argument. Setting, session and organization-setting calls fail
 * with TestOpsException, and the other server calls fail with AnalyticsApiException.
 */
package com.evvania.katalon.testops.core.services;

import com.evvania.katalon.network.core.services.IDownloadProgress;
import com.evvania.katalon.session.core.model.AuthenticationToken;
import com.evvania.katalon.session.core.model.Organization;
import com.evvania.katalon.session.core.model.OrganizationSetting;
import com.evvania.katalon.session.core.model.Project;
import com.evvania.katalon.testops.core.model.AnalyticsAuthenticationSetting;
import com.evvania.katalon.testops.core.model.AnalyticsExecution;
import com.evvania.katalon.testops.core.model.AnalyticsIntegrationSetting;
import com.evvania.katalon.testops.core.model.AnalyticsPlan;
import com.evvania.katalon.testops.core.model.AnalyticsProject;
import com.evvania.katalon.testops.core.model.AnalyticsRelease;
import com.evvania.katalon.testops.core.model.AnalyticsSetting;
import com.evvania.katalon.testops.core.model.AnalyticsTestCase;
import com.evvania.katalon.testops.core.model.AnalyticsTestRun;
import com.evvania.katalon.testops.core.model.AnalyticsTracking;
import com.evvania.katalon.testops.core.model.AnalyticsUploadInfo;
import com.evvania.katalon.testops.core.model.ExecutionReportScanResult;
import com.evvania.katalon.testops.core.model.TestOpsLoadOptions;
import com.evvania.katalon.testops.core.model.TestOpsProjectStatistics;
import com.evvania.katalon.testops.core.model.TestOpsRequestOptions;
import com.evvania.katalon.testops.core.model.TestOpsSession;
import com.evvania.katalon.testops.core.model.TestOpsTotalExecutionStatistics;
import com.evvania.katalon.testops.core.model.exception.AnalyticsApiException;
import com.evvania.katalon.testops.core.model.exception.TestOpsException;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

/**
 * The program's test-management session and the project it works on, and the server's API through them.
 */
public interface ITestOpsManager {

    /**
     * Same signature as ITestOpsPreferences.getSetting, as saveSetting below is for its
     * counterpart.
     */
    AnalyticsSetting getSetting() throws TestOpsException;

    void saveSetting(AnalyticsSetting setting) throws TestOpsException;

    boolean canOverrideSession();

    boolean isIntegrated();

    boolean isAutoUploadReportEnabled();

    /**
     * Returns a session built from the given setting. Adopting a session is the separate
     * useSession call, which also takes the integration setting.
     */
    TestOpsSession authenticate(AnalyticsAuthenticationSetting setting) throws TestOpsException;

    void useSession(TestOpsSession session, AnalyticsIntegrationSetting integrationSetting) throws TestOpsException;

    /**
     * Signs in again from the project's setting and the options, and binds the project.
     */
    void reload(TestOpsLoadOptions loadOptions) throws TestOpsException;

    void refreshToken() throws TestOpsException;

    TestOpsRequestOptions getRequestOptions();

    /**
     * Overload of the no-argument form above; the flag is the only difference in signature.
     */
    TestOpsRequestOptions getRequestOptions(boolean ignoreOverriding);

    AuthenticationToken getKatOneToken();

    Organization getOrganization();

    Project getProject();

    Long getOrganizationIdOfActiveProject();

    Long getProjectId();

    /**
     * Unlike the setting and session calls above, this throws AnalyticsApiException.
     */
    List<Organization> getKreOrganizations() throws AnalyticsApiException;

    File downloadReport(Long executionId, IDownloadProgress progress) throws AnalyticsApiException;

    /**
     * One of only two server methods here that take request options from the caller, so the server
     * and session are the ones in the options given.
     */
    String fetchAPIKey(TestOpsRequestOptions options) throws AnalyticsApiException;

    List<AnalyticsExecution> getCompletedExecutions(Long projectId, int size) throws AnalyticsApiException;

    List<AnalyticsExecution> getCompletedExecutionTestSuite(Long projectId, String testSuitePath,
            String testSuiteName, int size) throws AnalyticsApiException;

    List<AnalyticsExecution> getExecutions(Long projectId) throws AnalyticsApiException;

    List<AnalyticsRelease> getFirstReleasesPage(Long projectId) throws AnalyticsApiException;

    /**
     * numberUploadInfo is the count of upload slots asked for. Each AnalyticsUploadInfo returned
     * describes one file's PUT URL and the path it is known by afterwards.
     */
    List<AnalyticsUploadInfo> getMultipleUploadInfo(Long projectId, Long numberUploadInfo)
            throws AnalyticsApiException;

    /**
     * Throws TestOpsException, not AnalyticsApiException, matching ITestOpsController.
     */
    OrganizationSetting getOrganizationSetting() throws TestOpsException;

    /**
     * Overload that takes both the organization id and the options from the caller; the form above
     * takes neither.
     */
    OrganizationSetting getOrganizationSetting(Long orgId, TestOpsRequestOptions options) throws TestOpsException;

    List<AnalyticsPlan> getPlans(Long projectId) throws AnalyticsApiException;

    List<AnalyticsProject> getProjects() throws AnalyticsApiException;

    TestOpsProjectStatistics getProjectStatisticsInLast7Days(Long projectId) throws AnalyticsApiException;

    List<AnalyticsRelease> getReleases(Long projectId) throws AnalyticsApiException;

    List<AnalyticsTestCase> getTestCaseRuns(Long projectId, List<String> testCaseIds) throws AnalyticsApiException;

    String getTestCloudServerUrl();

    String getTestOpsServerUrl();

    TestOpsTotalExecutionStatistics getTotalExecutionsStatistics(Long projectId) throws AnalyticsApiException;

    boolean isTestCloudIntegrationEnabled();

    /**
     * Matches ITestOpsService.sendLog without its options argument.
     */
    List<AnalyticsExecution> sendLog(Long projectId, Long timestamp, String folderName, File file, boolean isEnd)
            throws AnalyticsApiException;

    void sendTrackingActivity(AnalyticsTracking trackingInfo) throws AnalyticsApiException;

    void updateTestRunResult(Long projectId, AnalyticsTestRun testRun) throws AnalyticsApiException;

    /**
     * Uploads the scanned files, each with its folder relative to the reports folder, as one batch of the project.
     */
    List<AnalyticsExecution> uploadExecutionReports(ExecutionReportScanResult reportScanResult, Path reportsFolder,
            Long projectId, Long batchId) throws AnalyticsApiException;

    boolean isOnline();

    String getProjectUrl();
}
