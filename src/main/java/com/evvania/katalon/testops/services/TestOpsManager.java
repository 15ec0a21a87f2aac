/*
 * Keeps an optional TestOps-specific session and integration setting that take priority over the
 * application-wide login held by ISessionManager. Every TestOps call made here builds its
 * TestOpsRequestOptions from the active source, so server URLs and tokens come from that session
 * when one is installed and from the discovery and session managers otherwise. reload reads the
 * stored preferences, authenticates and checks organization and project membership, then calls
 * useSession. useSession installs the result and restarts a background task that renews the admin
 * token shortly before it expires. uploadExecutionReports reserves upload slots, uploads report
 * files through a FileUploadManager and then sends one summary of the uploaded files.
 */
package com.evvania.katalon.testops.services;

import com.evvania.katalon.composer.testops.service.AnalyticsSettingStore;
import com.evvania.katalon.discovery.core.model.ServerType;
import com.evvania.katalon.discovery.core.services.IDiscoveryManager;
import com.evvania.katalon.logging.LogUtil;
import com.evvania.katalon.network.core.model.exception.HttpException;
import com.evvania.katalon.network.core.services.IDownloadProgress;
import com.evvania.katalon.session.core.model.AdminJwtToken;
import com.evvania.katalon.session.core.model.AuthenticationToken;
import com.evvania.katalon.session.core.model.Organization;
import com.evvania.katalon.session.core.model.OrganizationSetting;
import com.evvania.katalon.session.core.model.Project;
import com.evvania.katalon.session.core.model.Session;
import com.evvania.katalon.session.core.model.UserInfo;
import com.evvania.katalon.session.core.model.exception.AuthenticationException;
import com.evvania.katalon.session.core.model.exception.SessionException;
import com.evvania.katalon.session.core.services.IAdminService;
import com.evvania.katalon.session.core.services.ISessionManager;
import com.evvania.katalon.testops.core.model.AnalyticsAuthenticationSetting;
import com.evvania.katalon.testops.core.model.AnalyticsExecution;
import com.evvania.katalon.testops.core.model.AnalyticsFileInfo;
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
import com.evvania.katalon.testops.core.services.ITestOpsManager;
import com.evvania.katalon.testops.core.services.ITestOpsPreferences;
import com.evvania.katalon.testops.core.services.ITestOpsService;
import com.evvania.katalon.util.FileUploadManager;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One shared instance owns the mutable session, integrationSetting and overrideTestOpsEnabled
 * fields. The refresh thread reads session while callers replace it through useSession and reload.
 */
@Creatable
@Singleton
public class TestOpsManager implements ITestOpsManager {

    /**
     * Safety margin for the refresh task: a token is renewed once it expires within 300 seconds of
     * now, not only after it has expired.
     */
    private static final int TOKEN_BUFFER_SECONDS = 300;

    /**
     * System property read by uploadExecutionReports to size the upload pool. When it is absent, 0
     * is passed to FileUploadManager. A non-numeric value makes Integer.parseInt throw
     * NumberFormatException before any upload starts.
     */
    public static final String REPORT_UPLOAD_POOL_SIZE_PROP = "reportUploadPoolSize";

    @Inject
    private IAdminService adminService;
    @Inject
    private IDiscoveryManager discoveryManager;
    @Inject
    private ISessionManager sessionManager;
    @Inject
    private ITestOpsService testOpsService;
    @Inject
    private ITestOpsPreferences preferences;

    private final Logger logger = LoggerFactory.getLogger(TestOpsManager.class);

    /**
     * Null means no TestOps-specific login, so tokens, organization and server URLs fall back to
     * sessionManager and discoveryManager. Non-null overrides them.
     */
    private TestOpsSession session;

    /**
     * Holds the active project and the auto-upload flag. Null means no project is bound, and
     * isIntegrated reports false unless the override flag is set.
     */
    private AnalyticsIntegrationSetting integrationSetting;

    /**
     * Handle of the periodic token check. It is created together with refreshTokenExecutor and
     * cleared together with it in endRefreshTokenTask.
     */
    private ScheduledFuture<?> checkingTokenTask;

    private ScheduledExecutorService refreshTokenExecutor;

    /**
     * Tri-state override set by reload from its load options. Null means no override. True or
     * false is returned directly by isIntegrated, whatever the session or setting holds.
     */
    private Boolean overrideTestOpsEnabled = null;
    
    @Override
    public AnalyticsSetting getSetting() throws TestOpsException {
        return preferences.getSetting();
    }

    @Override
    public void saveSetting(AnalyticsSetting setting) throws TestOpsException {
        preferences.saveSetting(setting);
    }

    /**
     * Overriding is refused only when the logged-in organization uses SAML SSO. With no
     * organization, or a non-SSO one, a separate TestOps session may replace the application
     * login.
     */
    @Override
    public boolean canOverrideSession() {
        Organization organization = sessionManager.getOrganization();
        if (organization == null || !organization.isSamlSSO()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isIntegrated() {
        // The override flag wins over everything, so isIntegrated can return true even while
        // integrationSetting is null.
        if (overrideTestOpsEnabled != null)
            return overrideTestOpsEnabled;
        
        // Besides a bound integration setting, a login is required: either this manager's own
        // session or an admin token from the application session.
        if (integrationSetting == null) return false;
        if (session != null) return true;

        AuthenticationToken loginSession = sessionManager.getAdminToken();
        if (loginSession != null) return true;

        return false;
    }

    @Override
    public boolean isAutoUploadReportEnabled() {
        // integrationSetting is checked again because isIntegrated may return true through the
        // override flag with no setting bound.
        if (isIntegrated() && integrationSetting != null && integrationSetting.isAutoUploadReports()) return true;
        return false;
    }

    @Override
    public TestOpsSession authenticate(AnalyticsAuthenticationSetting setting) throws TestOpsException {
        // Builds a new TestOpsSession without installing it; the caller passes the result to
        // useSession. Discovery failures only get logged, so authentication still proceeds against
        // the given URL.
        String serverUrl = setting.getServerUrl();

        // Starts as an empty map so that a discovery failure leaves no server info. Both URLs
        // below then fall back to serverUrl.
        Map<ServerType, String> serverInfo = Map.of();
        try {
            serverInfo = discoveryManager.getServerInfo(serverUrl);
        } catch (HttpException e) {
            logger.error(e.getMessage());
        }

        // A missing map key yields null, which defaultIfBlank replaces with the URL from the
        // setting.
        String adminServerUrl = StringUtils.defaultIfBlank(serverInfo.get(ServerType.ADMIN), serverUrl);
        String testOpsServerUrl = StringUtils.defaultIfBlank(serverInfo.get(ServerType.TESTOPS), serverUrl);
        
        AuthenticationToken adminToken;
        UserInfo userInfo;
        AuthenticationToken katOneToken;

        try {
            adminToken = adminService.getAdminToken(adminServerUrl, setting.getEmail(), setting.getPassword());
            userInfo = adminService.getUserInfo(adminServerUrl, adminToken);
            // The admin access token is a JWT that may carry a KatOne token. When that claim is
            // blank, the admin token itself serves as the KatOne token.
            AdminJwtToken jwtToken = AdminJwtToken.parseToken(adminToken.getAccessToken());
            String katOneJwt = jwtToken.getKatOneJwt();
            if (StringUtils.isNotBlank(katOneJwt)) {
                katOneToken = new AuthenticationToken(katOneJwt, null);
            } else {
                katOneToken = adminToken;
            }
        } catch (HttpException | AuthenticationException | URISyntaxException e) {
            throw new TestOpsException(e);
        }

        TestOpsSession session = new TestOpsSession();
        session.setEmail(setting.getEmail());
        // Email and password are kept in the session because refreshToken logs in again with them
        // instead of using a refresh token.
        session.setPassword(setting.getPassword());
        session.setToken(adminToken);
        session.setKatOneToken(katOneToken);
        session.setUserInfo(userInfo);
        // When discovery returned nothing, the server map comes from the user's configs. The
        // TestOps URL computed above has already fallen back to serverUrl and is not recomputed.
        if (serverInfo.isEmpty()) {
            serverInfo = userInfo.getConfigs().getServerInfo();
        }
        session.setServerUrl(testOpsServerUrl);
        session.setServerInfo(serverInfo);
        return session;
    }

    @Override
    public void useSession(TestOpsSession session, AnalyticsIntegrationSetting integrationSetting) throws TestOpsException {
        // A null session (logout) is always accepted. Only installing a real session is blocked
        // when the login organization uses SAML SSO.
        if (!canOverrideSession() && session != null) {
            throw new TestOpsException("TestOps: Cannot override authentication!");
        }
        
        this.session = session;
        this.integrationSetting = integrationSetting;
        // Always restarts the refresh task. That task stops at once and is not rescheduled when
        // the new session is null.
        startStartRefreshTokenTask();
    }

    @Override
    public void reload(TestOpsLoadOptions loadOptions) throws TestOpsException {
        // Clears session and integration setting and stops the refresh task before anything else.
        // If any later step throws, the manager stays logged out, while the override flag set
        // below remains.
        useSession(null, null); //logout first
        
        //set override flag
        Boolean overrideTestOpsEnabled = loadOptions != null ? loadOptions.getOverrideTestOpsEnabled() : null;
        this.overrideTestOpsEnabled = overrideTestOpsEnabled;

        
        Boolean overrideAuthentication = loadOptions != null ? loadOptions.getOverrideAuthentication() : null;
        String serverUrl = loadOptions != null ? loadOptions.getServerUrl() : null;
        Long projectId = loadOptions != null ? loadOptions.getProjectId() : null;

        AnalyticsSetting setting = preferences.getSetting();
        AnalyticsAuthenticationSetting authSetting = setting.getAuthentication();
        // A server URL from the load options is written into the stored authentication setting
        // when one exists. Otherwise it becomes the TESTOPS URL in the discovery manager.
        if (StringUtils.isNotBlank(serverUrl)) {
            if (authSetting != null) {
                authSetting.setServerUrl(serverUrl);
            } else {
                discoveryManager.setServerUrl(ServerType.TESTOPS, serverUrl);
            }
        }

        TestOpsSession session = null;

        // Authenticates unless the options explicitly disable it. The null check comes first, so
        // the Boolean is never unboxed while null.
        if ((overrideAuthentication == null || overrideAuthentication) && authSetting != null) { //check authentication
            session = authenticate(authSetting);

            // A stored organization must appear among the user's organizations, matched by id. The
            // member copy from the server is kept rather than the stored one.
            Organization organization = authSetting.getOrganization();
            if (organization != null) {
                Organization memberOrg = session.getUserInfo().getOrganizations()
                        .stream()
                        .filter(o -> o.getId().compareTo(organization.getId()) == 0)
                        .findAny()
                        .orElse(null);
                if (memberOrg == null) {
                    throw new TestOpsException("TestOps: Organization is not found!");
                }
                session.setOrganization(memberOrg);
            }
        }

        // User info comes from the new TestOps session if there is one, otherwise from the
        // application login. Without either, the project checks below are impossible.
        UserInfo userInfo = (session != null) ? session.getUserInfo() : sessionManager.getUserInfo();
        if (userInfo == null) throw new TestOpsException("TestOps: No session available!");

        //configuration setting
        AnalyticsIntegrationSetting integrationSetting = setting.getIntegration();
        //If remote TestOps settings are not available, then create a dummy one
        if (projectId != null) {
            if (integrationSetting == null) {
                integrationSetting = new AnalyticsIntegrationSetting();
            }
            integrationSetting.setAutoUploadReports(true);
        }

        // Without integration settings the session is still installed, but no project is bound and
        // isIntegrated reports false unless overridden.
        if (integrationSetting == null) {
            useSession(session, null);
            return;
        }

        // Without an explicit id, the project stored in the integration setting decides which
        // project is checked.
        if (projectId == null) {
            projectId = integrationSetting.getProject().getId();
        }

        // An override that enables TestOps also turns on auto-upload, provided a project id is
        // known.
        if (overrideTestOpsEnabled != null 
            && overrideTestOpsEnabled 
            && projectId != null) {
            integrationSetting.setAutoUploadReports(true);
        }

        Long finalProjectId = projectId;
        // The project must be one the user can access. For example, id 42 passes only if
        // userInfo.getProjects() contains a project with id 42. The member project then replaces
        // the stored one.
        Project memberProject = userInfo.getProjects()
            .stream()
            .filter(p -> p.getId().equals(finalProjectId))
            .findAny()
            .orElse(null);
        if (memberProject == null) {
            throw new TestOpsException("TestOps: Does not have access to project with ID " + projectId);
        }

        integrationSetting.setProject(memberProject);
        useSession(session, integrationSetting);
    }

    @Override
    public void refreshToken() throws TestOpsException {
        if (session == null) {
            try {
                sessionManager.renewTokens();
            } catch (SessionException e) {
                logger.error(e.getMessage());
                throw new TestOpsException(e);
            }
        } else {
            try {
                // The admin URL comes from the session's server map, falling back to the session's
                // TestOps URL when the ADMIN entry is blank.
                String adminServerUrl = StringUtils.defaultIfBlank(session.getServerInfo().get(ServerType.ADMIN), session.getServerUrl());
                AuthenticationToken newToken = adminService.getAdminToken(adminServerUrl, session.getEmail(), session.getPassword());
                session.setToken(newToken);
            } catch (HttpException | AuthenticationException | URISyntaxException e) {
                logger.error(e.getMessage());
                throw new TestOpsException(e);
            }
        }
    }

    @Override
    public TestOpsRequestOptions getRequestOptions() {
        return TestOpsRequestOptions
                .builder()
                .serverUrl(getServerUrl(ServerType.TESTOPS))
                .session(getSession())
                .integratedSetting(integrationSetting)
                .build();
    }

    @Override
    public TestOpsRequestOptions getRequestOptions(boolean ignoreOverriding) {
        return TestOpsRequestOptions
                .builder()
                .serverUrl(getServerUrl(ServerType.TESTOPS, ignoreOverriding))
                .session(getSession(ignoreOverriding))
                .integratedSetting(integrationSetting)
                .build();
    }

    @Override
    public AuthenticationToken getKatOneToken() {
        return session != null ? session.getKatOneToken() : sessionManager.getKatOneToken();
    }

    @Deprecated
    public Long getAccountId() {
        // Account comes from the login organization, unlike getAccountIdOfActiveProject, which
        // reads it from the bound project.
        Organization organization = session != null ? session.getOrganization() : sessionManager.getOrganization();
        return organization != null ? organization.getAccountId() : null;
    }

    public Long getAccountIdOfActiveProject() {
        Project project = getProject();
        if (project == null) return null;
        return project.getAccountId();
    }

    @Override
    @Deprecated
    public Organization getOrganization() {
        return session != null ? session.getOrganization() : sessionManager.getOrganization();
    }

    @Override
    public Project getProject() {
        return integrationSetting != null ? integrationSetting.getProject() : null;
    }

    @Override
    public Long getOrganizationIdOfActiveProject() {
        Project project = getProject();
        if (project == null) return null;
        return project.getOrganizationId();
    }

    @Override
    public Long getProjectId() {
        Project project = getProject();
        if (project == null) return null;
        return project.getId();
    }

    @Override
    public List<Organization> getKreOrganizations() throws AnalyticsApiException {
        String serverUrl = getServerUrl(ServerType.ADMIN);
        TestOpsRequestOptions requestOptions = getRequestOptions();

        List<Organization> organizations;
        try {
            organizations = adminService.getOrganizations(serverUrl, requestOptions.getSession().getToken());
        } catch (HttpException e) {
            throw new AnalyticsApiException(e);
        }

        return organizations.stream()
                .filter(Organization::hasKreLicense)
                .filter(org -> !org.isSamlSSO() || !org.isStrictDomain())
                .toList();
    }

    @Override
    public File downloadReport(Long executionId, IDownloadProgress progress) throws AnalyticsApiException {
        return testOpsService.downloadReport(executionId, progress, getRequestOptions());
    }

    @Override
    public String fetchAPIKey(TestOpsRequestOptions options) throws AnalyticsApiException {
        return testOpsService.fetchAPIKey(options);
    }

    @Override
    public List<AnalyticsExecution> getCompletedExecutions(Long projectId, int size) throws AnalyticsApiException {
        return testOpsService.getCompletedExecutions(projectId, size, getRequestOptions());
    }

    @Override
    public List<AnalyticsExecution> getCompletedExecutionTestSuite(Long projectId, String testSuitePath, String testSuiteName, int size) throws AnalyticsApiException {
        return testOpsService.getCompletedExecutionTestSuite(projectId, testSuitePath, testSuiteName, size, getRequestOptions());
    }

    @Override
    public List<AnalyticsExecution> getExecutions(Long projectId) throws AnalyticsApiException {
        return testOpsService.getExecutions(projectId, getRequestOptions());
    }

    @Override
    public List<AnalyticsRelease> getFirstReleasesPage(Long projectId) throws AnalyticsApiException {
        return testOpsService.getFirstReleasesPage(projectId, getRequestOptions());
    }

    @Override
    public List<AnalyticsUploadInfo> getMultipleUploadInfo(Long projectId, Long numberUploadInfo) throws AnalyticsApiException {
        return testOpsService.getMultipleUploadInfo(projectId, numberUploadInfo, getRequestOptions());
    }

    @Override
    public OrganizationSetting getOrganizationSetting() throws TestOpsException {
        Long organizationId = getOrganizationIdOfActiveProject();
        if (organizationId == null) {
            throw new TestOpsException("TestOps: Cannot get organization ID from the active project!");
        }
        return getOrganizationSetting(organizationId, getRequestOptions());
    }

    @Override
    public OrganizationSetting getOrganizationSetting(Long orgId, TestOpsRequestOptions options) throws TestOpsException {
        try {
            return testOpsService.getOrganizationSetting(orgId, options);
        } catch (TestOpsException | URISyntaxException | HttpException e) {
            throw new TestOpsException(e);
        }
    }

    @Override
    public List<AnalyticsPlan> getPlans(Long projectId) throws AnalyticsApiException {
        return testOpsService.getPlans(projectId, getRequestOptions());
    }

    @Override
    public List<AnalyticsProject> getProjects() throws AnalyticsApiException {
        // Keeps only projects whose account matches the active project's account. Objects.equals
        // is used, so with no active project only projects with a null account id remain.
        Long accountId = getAccountIdOfActiveProject();
        List<AnalyticsProject> projects = testOpsService.getProjects(getRequestOptions());
        return projects.stream()
                .filter(p -> Objects.equals(p.getAccountId(), accountId))
                .toList();
    }

    @Override
    public TestOpsProjectStatistics getProjectStatisticsInLast7Days(Long projectId) throws AnalyticsApiException {
        return testOpsService.getProjectStatisticsInLast7Days(projectId, getRequestOptions());
    }

    @Override
    public List<AnalyticsRelease> getReleases(Long projectId) throws AnalyticsApiException {
        return testOpsService.getReleases(projectId, getRequestOptions());
    }

    @Override
    public List<AnalyticsTestCase> getTestCaseRuns(Long projectId, List<String> testCaseIds) throws AnalyticsApiException {
        return testOpsService.getTestCaseRuns(projectId, testCaseIds, getRequestOptions());
    }

    @Override
    public String getTestCloudServerUrl() {
        return getServerUrl(ServerType.TESTCLOUD);
    }

    @Override
    public String getTestOpsServerUrl() {
        return getServerUrl(ServerType.TESTOPS);
    }

    @Override
    public TestOpsTotalExecutionStatistics getTotalExecutionsStatistics(Long projectId) throws AnalyticsApiException {
        return testOpsService.getTotalExecutionsStatistics(projectId, getRequestOptions());
    }

    @Override
    public boolean isTestCloudIntegrationEnabled() {
        AnalyticsSettingStore settingStore = AnalyticsSettingStore.getStore();
        if (settingStore == null) return false;

        if (isIntegrated() && settingStore.isTestCloudIntegrationEnabled()) return true;

        return false;
    }

    @Override
    public List<AnalyticsExecution> sendLog(Long projectId, Long timestamp, String folderName, File file, boolean isEnd) throws AnalyticsApiException {
        return testOpsService.sendLog(projectId, timestamp, folderName, file, isEnd, getRequestOptions());
    }

    @Override
    public void sendTrackingActivity(AnalyticsTracking trackingInfo) throws AnalyticsApiException {
        testOpsService.sendTrackingActivity(trackingInfo, getRequestOptions());
    }

    @Override
    public void updateTestRunResult(Long projectId, AnalyticsTestRun testRun) throws AnalyticsApiException {
        testOpsService.updateTestRunResult(projectId, testRun, getRequestOptions());
    }

    @Override
    public List<AnalyticsExecution> uploadExecutionReports(ExecutionReportScanResult reportScanResult, Path reportsFolder,
                                                           Long projectId, Long batchId) throws AnalyticsApiException {
        // The count must cover every artifact uploaded below, because each upload removes one
        // entry from uploadInfoList.
        long numFiles = reportScanResult.getAll().size();
        List<AnalyticsUploadInfo> uploadInfoList = getMultipleUploadInfo(projectId, numFiles);
        List<AnalyticsFileInfo> fileInfoList = new ArrayList<>();

        LogUtil.printOutputLine(MessageFormat.format("TestOps: Will upload {0} file(s)", numFiles));

        String rawCustomPoolSize = System.getProperty(REPORT_UPLOAD_POOL_SIZE_PROP);
        final int poolSize = rawCustomPoolSize != null ? Integer.parseInt(rawCustomPoolSize) : 0;

        final FileUploadManager<ExecutionReportScanResult.ReportArtifact> uploadManager = new FileUploadManager<>(poolSize);
        uploadManager.addUploader((artifact) -> {
            // An artifact with no path is skipped before taking an upload slot.
            Path filePath = artifact.get();
            if (filePath == null) return;

            LogUtil.printOutputLine(MessageFormat.format("TestOps: Uploading file \"{0}\"", filePath.toAbsolutePath()));

            // Folder of the file relative to the reports root. For example, root /r and file
            // /r/a/b/x.log give "a/b".
            String relativePath = reportsFolder.relativize(filePath.getParent()).toString();
            AnalyticsUploadInfo uploadInfo = null;
            // The list is shared by the uploader callbacks, which may run concurrently, so
            // removing a slot is guarded by the list's lock.
            synchronized (uploadInfoList) {
                uploadInfo = uploadInfoList.remove(uploadInfoList.size() - 1);
            }

            File file = filePath.toFile();

            try {
                testOpsService.uploadFileWithRetry(uploadInfo.getUploadUrl(), file);
            } catch (AnalyticsApiException e) {
                return;
            }

            AnalyticsFileInfo fileInfo = new AnalyticsFileInfo();
            fileInfo.setFolderPath(relativePath);
            fileInfo.setFileName(file.getName());
            fileInfo.setUploadedPath(uploadInfo.getPath());

            synchronized (fileInfoList) {
                fileInfoList.add(fileInfo);
            }

            LogUtil.printOutputLine(MessageFormat.format("TestOps: Done uploading file \"{0}\"", filePath.toAbsolutePath()));
        });

        // Future artifacts are submitted before normal ones. Both go through the same uploader and
        // share the same slot list.
        uploadManager.upload(reportScanResult.getFutureArtifacts());
        uploadManager.upload(reportScanResult.getNormalArtifacts());
        // Must complete before fileInfoList is read, or files still in flight would be missing
        // from the summary.
        uploadManager.waitForAllUploads();

        // The end flag goes on the last entry added. Under concurrent uploads that is the last
        // file to finish, not necessarily the last one scanned.
        if (fileInfoList.size() > 0) {
            AnalyticsFileInfo lastFile = fileInfoList.get(fileInfoList.size() - 1);
            if (lastFile != null) {
                lastFile.setEnd(true);
            }
        }

        LogUtil.printOutputLine(MessageFormat.format("TestOps: Will send upload summary result of {0} file(s)", fileInfoList.size()));

        return testOpsService.uploadMultipleFileInfo(projectId, batchId, fileInfoList, getRequestOptions());
    }

    @Override
    public boolean isOnline() {
        return discoveryManager.isOnline(getServerUrl(ServerType.TESTOPS));
    }

    @Override
    public String getProjectUrl() {
        AnalyticsSettingStore store = AnalyticsSettingStore.getStore();
        if (store == null) return null;
        String serverUrl = store.getServerEndpoint();
        if (StringUtils.isBlank(serverUrl)) return null;

        AnalyticsProject analyticsProject = store.getProject();
        if (analyticsProject == null || analyticsProject.getTeamId() == null) {
            return serverUrl;
        }

        String patternUrl = serverUrl + "/team/{0}/project/{1}";
        // Ids are passed as strings so that MessageFormat applies no number grouping. For example,
        // team 1234 would otherwise render as "1,234".
        return MessageFormat.format(
                patternUrl,
                analyticsProject.getTeamId().toString(),
                analyticsProject.getId().toString());
    }

    private void startStartRefreshTokenTask() {
        // Stops any previous task first, so at most one checker is running at a time.
        endRefreshTokenTask();
        if (session == null) return;

        LogUtil.logInfo("Start refresh TestOps token task");
        refreshTokenExecutor = Executors.newScheduledThreadPool(1);
        // Runs at once and then every 30 seconds on a single thread, checking the current admin
        // token's expiry.
        checkingTokenTask = refreshTokenExecutor.scheduleAtFixedRate(() -> {
            // Once the session has been cleared, the task shuts down its own executor instead of
            // polling forever.
            if (session == null) {
                endRefreshTokenTask();
                return;
            }

            AdminJwtToken accessToken = AdminJwtToken.parseToken(session.getToken().getAccessToken());
            long currentEpoch = Instant.now().getEpochSecond();
            // For example, at now=1000 a token with exp=1250 is below 1300 and gets refreshed,
            // while exp=1300 or later is left alone.
            if (accessToken.getExp() >= (currentEpoch + TOKEN_BUFFER_SECONDS)) {
                return;
            }

            try {
                refreshToken();
            } catch (TestOpsException e) {
                logger.error(e.getMessage());
            }
        }, 0, 30, TimeUnit.SECONDS);
    }

    /**
     * Cancels with interruption and shuts the executor down. Both handles are nulled so the next
     * start creates fresh ones and repeated calls do nothing.
     */
    private void endRefreshTokenTask() {
        if (checkingTokenTask != null) {
            LogUtil.logInfo("End refresh TestOps token task");
            checkingTokenTask.cancel(true);
            checkingTokenTask = null;
        }
        if (refreshTokenExecutor != null) {
            refreshTokenExecutor.shutdownNow();
            refreshTokenExecutor = null;
        }
    }

    private TestOpsSession getSession() {
        // Without an own session, a fresh session is assembled from the application login on every
        // call.
        if (session != null) return session;
        return getSession(true);
    }

    private TestOpsSession getSession(boolean ignoreOverriding) {
        // When overriding is respected, only this manager's own session counts, and it may be
        // null.
        if (!ignoreOverriding) return this.session;

        // The synthetic session has no email, password or server map. The TestOps URL and
        // organization come from the discovery and session managers.
        Session loginSession = sessionManager.getSession();
        TestOpsSession session = new TestOpsSession();
        session.setServerUrl(discoveryManager.getServerUrl(ServerType.TESTOPS));
        session.setOrganization(sessionManager.getOrganization());
        session.setToken(loginSession.getAdminToken());
        session.setKatOneToken(loginSession.getKatOneToken());
        session.setUserInfo(loginSession.getUserInfo());
        return session;
    }

    private String getServerUrl(ServerType serverType) {
        // The TestOps URL always comes from the session when one is installed. Other server types
        // use the discovered URL unless the session's server map has a non-blank entry for that
        // type.
        if (serverType == ServerType.TESTOPS && session != null) return session.getServerUrl();

        String url = discoveryManager.getServerUrl(serverType);
        if (session != null) {
            String sessionUrl = session.getServerInfo().get(serverType);
            if (StringUtils.isNotBlank(sessionUrl)) {
                url = sessionUrl;
            }
        }

        return url;
    }

    private String getServerUrl(ServerType serverType, boolean ignoreOverriding) {
        // Ignoring the override always uses the discovered URL. Otherwise only the session is
        // consulted, and the result is null when there is no session or no entry.
        if (ignoreOverriding) {
            return discoveryManager.getServerUrl(serverType);
        }

        if (serverType == ServerType.TESTOPS && session != null) {
            return session.getServerUrl();
        }

        return session != null ? session.getServerInfo().get(serverType) : null;
    }
}
