/*
 * Every URL passes through api, which drops a trailing slash from the server URL, appends the path
 * and then the API version after "?" or "&", depending on whether the path already has a query.
 * Project-scoped paths put the project id straight after the organization; the suite and work item
 * paths do not. Numbers go through String.valueOf before MessageFormat so that they are not
 * grouped.
 */
package com.evvania.katalon.integration.azure.provider;

import java.net.URI;
import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the Azure DevOps REST URLs from the organization's URL (the credential's server URL). Release management
 * answers on its own host for dev.azure.com ("vsrm." in front); elsewhere (an own server, or a stand-in) on the
 * organization's.
 */
public class AzureAPIProvider {

    /**
     * Appended to every URL built here and to the relative batch URI, so all requests ask for the
     * same version.
     */
    private static final String API_VERSION = "api-version=7.1";

    private static final String CLOUD_HOST = "dev.azure.com";

    private AzureAPIProvider() {
    }

    private static String api(String serverUrl, String path) {
        return StringUtils.removeEnd(serverUrl, "/") + path + (path.contains("?") ? "&" : "?") + API_VERSION;
    }

    public static String getLatestBuildUrl(String serverUrl, String projectId, int buildDefinitionId) {
        // String.valueOf keeps MessageFormat from writing 1234 as "1,234"; $top=1 asks for a
        // single build.
        return api(serverUrl, MessageFormat.format("/{0}/_apis/build/builds?definitions={1}&$top=1", projectId,
                String.valueOf(buildDefinitionId)));
    }

    public static String getLatestReleaseUrl(String serverUrl, String projectId, int releaseDefinitionId) {
        URI server = URI.create(serverUrl);
        String releaseServerUrl = CLOUD_HOST.equalsIgnoreCase(server.getHost())
                ? serverUrl.replaceFirst("(?i)" + CLOUD_HOST, "vsrm." + CLOUD_HOST) : serverUrl;
        return api(releaseServerUrl, MessageFormat.format(
                "/{0}/_apis/release/releases?definitionId={1}&$top=1&$expand=environments", projectId,
                String.valueOf(releaseDefinitionId)));
    }

    public static String getTestSuitesByTestCaseUrl(String serverUrl, int testCaseId) {
        return api(serverUrl, "/_apis/test/suites?testCaseId=" + testCaseId);
    }

    public static String getTestPointsUrl(String serverUrl, String projectId, int planId, int suiteId,
            int testCaseId) {
        return api(serverUrl, MessageFormat.format("/{0}/_apis/test/Plans/{1}/Suites/{2}/points?testCaseId={3}",
                projectId, String.valueOf(planId), String.valueOf(suiteId), String.valueOf(testCaseId)));
    }

    public static String getTestRunsUrl(String serverUrl, String projectId) {
        return api(serverUrl, "/" + projectId + "/_apis/test/runs");
    }

    public static String getTestRunUrl(String serverUrl, String projectId, int runId) {
        return api(serverUrl, "/" + projectId + "/_apis/test/runs/" + runId);
    }

    public static String getTestResultsUrl(String serverUrl, String projectId, int runId) {
        return api(serverUrl, "/" + projectId + "/_apis/test/Runs/" + runId + "/results");
    }

    public static String getTestRunAttachmentsUrl(String serverUrl, String projectId, int runId) {
        return api(serverUrl, "/" + projectId + "/_apis/test/Runs/" + runId + "/attachments");
    }

    public static String getWorkItemsBatchUrl(String serverUrl) {
        return api(serverUrl, "/_apis/wit/workitemsbatch");
    }

    public static String getWorkItemsUpdateBatchUrl(String serverUrl) {
        return api(serverUrl, "/_apis/wit/$batch");
    }

    /**
     * The work item's URI inside a batch request, relative to the organization.
     */
    public static String getWorkItemBatchUri(int workItemId) {
        // No server part: a batch request names each work item by this path, e.g. 7 gives
        // "/_apis/wit/workitems/7?api-version=7.1".
        return "/_apis/wit/workitems/" + workItemId + "?" + API_VERSION;
    }

    public static String getTestConfigurationsUrl(String serverUrl, String projectId) {
        return api(serverUrl, "/" + projectId + "/_apis/testplan/configurations");
    }
}
