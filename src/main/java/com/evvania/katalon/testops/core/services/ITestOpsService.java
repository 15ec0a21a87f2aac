/*
 * Declares the server's REST calls. Every method except uploadFileWithRetry takes
 * TestOpsRequestOptions as its last argument. uploadFileWithRetry works from a bare URL and a file
 * instead. AnalyticsUploadInfo supplies a PUT URL and a path. AnalyticsFileInfo carries an
 * uploaded path, and uploadMultipleFileInfo takes a list of these with a batch id. Most failures
 * are AnalyticsApiException; getOrganizationSetting is the exception, because it declares its own
 * set of checked exceptions.
 */
package com.evvania.katalon.testops.core.services;

import com.evvania.katalon.network.core.model.exception.HttpException;
import com.evvania.katalon.network.core.services.IDownloadProgress;
import com.evvania.katalon.session.core.model.OrganizationSetting;
import com.evvania.katalon.testops.core.model.AnalyticsExecution;
import com.evvania.katalon.testops.core.model.AnalyticsFileInfo;
import com.evvania.katalon.testops.core.model.AnalyticsPlan;
import com.evvania.katalon.testops.core.model.AnalyticsProject;
import com.evvania.katalon.testops.core.model.AnalyticsRelease;
import com.evvania.katalon.testops.core.model.AnalyticsTestCase;
import com.evvania.katalon.testops.core.model.AnalyticsTestRun;
import com.evvania.katalon.testops.core.model.AnalyticsTracking;
import com.evvania.katalon.testops.core.model.AnalyticsUploadInfo;
import com.evvania.katalon.testops.core.model.TestOpsProjectStatistics;
import com.evvania.katalon.testops.core.model.TestOpsRequestOptions;
import com.evvania.katalon.testops.core.model.TestOpsTotalExecutionStatistics;
import com.evvania.katalon.testops.core.model.exception.AnalyticsApiException;
import com.evvania.katalon.testops.core.model.exception.TestOpsException;

import java.io.File;
import java.net.URISyntaxException;
import java.util.List;

/**
 * The test-management server's REST API; each call goes to the server and with the session of its options.
 */
public interface ITestOpsService {

    /**
     * Returns the downloaded report as a File; progress is the callback that the download reports
     * to.
     */
    File downloadReport(Long executionId, IDownloadProgress progress, TestOpsRequestOptions options)
            throws AnalyticsApiException;

    /**
     * Returns the key as a String; AnalyticsApiKey is the model that holds such a key.
     */
    String fetchAPIKey(TestOpsRequestOptions options) throws AnalyticsApiException;

    List<AnalyticsExecution> getCompletedExecutions(Long projectId, int size, TestOpsRequestOptions options)
            throws AnalyticsApiException;

    List<AnalyticsExecution> getCompletedExecutionTestSuite(Long projectId, String testSuitePath,
            String testSuiteName, int size, TestOpsRequestOptions options) throws AnalyticsApiException;

    List<AnalyticsExecution> getExecutions(Long projectId, TestOpsRequestOptions options) throws AnalyticsApiException;

    List<AnalyticsRelease> getFirstReleasesPage(Long projectId, TestOpsRequestOptions options)
            throws AnalyticsApiException;

    List<AnalyticsUploadInfo> getMultipleUploadInfo(Long projectId, Long numberUploadInfo,
            TestOpsRequestOptions options) throws AnalyticsApiException;

    /**
     * The only method here that declares URISyntaxException and HttpException, together with
     * TestOpsException, so its callers catch those three instead of AnalyticsApiException.
     */
    OrganizationSetting getOrganizationSetting(Long organizationId, TestOpsRequestOptions options)
            throws TestOpsException, URISyntaxException, HttpException;

    List<AnalyticsPlan> getPlans(Long projectId, TestOpsRequestOptions options) throws AnalyticsApiException;

    List<AnalyticsProject> getProjects(TestOpsRequestOptions options) throws AnalyticsApiException;

    TestOpsProjectStatistics getProjectStatisticsInLast7Days(Long projectId, TestOpsRequestOptions options)
            throws AnalyticsApiException;

    List<AnalyticsRelease> getReleases(Long projectId, TestOpsRequestOptions options) throws AnalyticsApiException;

    /**
     * testCaseIds are plain strings; each AnalyticsTestCase result carries a name, a path, a run
     * count and the latest status.
     */
    List<AnalyticsTestCase> getTestCaseRuns(Long projectId, List<String> testCaseIds, TestOpsRequestOptions options)
            throws AnalyticsApiException;

    TestOpsTotalExecutionStatistics getTotalExecutionsStatistics(Long projectId, TestOpsRequestOptions options)
            throws AnalyticsApiException;

    /**
     * Takes the same arguments as ITestOpsManager.sendLog, followed by the options.
     */
    List<AnalyticsExecution> sendLog(Long projectId, Long timestamp, String folderName, File file, boolean isEnd,
            TestOpsRequestOptions options) throws AnalyticsApiException;

    void sendTrackingActivity(AnalyticsTracking trackingInfo, TestOpsRequestOptions options)
            throws AnalyticsApiException;

    void updateTestRunResult(Long projectId, AnalyticsTestRun testRun, TestOpsRequestOptions options)
            throws AnalyticsApiException;

    /**
     * PUTs the file to the URL, again on a server error.
     */
    void uploadFileWithRetry(String url, File file) throws AnalyticsApiException;

    /**
     * batchId groups the listed files; each AnalyticsFileInfo gives a relative folder, a file
     * name, an uploaded path and whether it is the last file of the batch.
     */
    List<AnalyticsExecution> uploadMultipleFileInfo(Long projectId, Long batchId, List<AnalyticsFileInfo> fileInfoList,
            TestOpsRequestOptions options) throws AnalyticsApiException;
}
