/*
 * Each public method builds its URL through AzureAPIProvider and calls one of the two send
 * methods. The first adds the authorization and Accept headers, writes any body as JSON, runs the
 * request on a new client and parses the response text into a JsonElement; the second maps that
 * tree onto a model class. Some methods read only the first element of "value", while others
 * return the whole body typed. Nothing but the Gson instance is shared between calls.
 */
package com.evvania.katalon.integration.azure.provider;

import com.evvania.katalon.integration.azure.exception.AzureApiException;
import com.evvania.katalon.integration.azure.model.AzureBuildRef;
import com.evvania.katalon.integration.azure.model.AzureCredential;
import com.evvania.katalon.integration.azure.model.AzureGetWorkItemsBatchReqBody;
import com.evvania.katalon.integration.azure.model.AzureGetWorkItemsBatchResBody;
import com.evvania.katalon.integration.azure.model.AzureReleaseRef;
import com.evvania.katalon.integration.azure.model.AzureTestAttachment;
import com.evvania.katalon.integration.azure.model.AzureTestCaseResult;
import com.evvania.katalon.integration.azure.model.AzureTestCaseResultBody;
import com.evvania.katalon.integration.azure.model.AzureTestConfigurationsRef;
import com.evvania.katalon.integration.azure.model.AzureTestPointList;
import com.evvania.katalon.integration.azure.model.AzureTestRun;
import com.evvania.katalon.integration.azure.model.AzureTestSuiteRef;
import com.evvania.katalon.integration.azure.model.AzureUpdateWorkItemsBatchReqBodyItem;
import com.evvania.katalon.integration.azure.model.AzureUpdateWorkItemsBatchResBody;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Requests to the Azure DevOps REST API, signed with the credential's personal access token; JSON through Gson. Any
 * failure, a status other than 2xx included, is an {@link AzureApiException}.
 */
public class AzureIntegrationRequest {

    private static final Gson GSON = new Gson();

    private AzureIntegrationRequest() {
    }

    /**
     * A non-null body is allowed only on requests that carry an entity (POST and PATCH here),
     * because of the cast below; every GET passes null.
     */
    private static JsonElement send(AzureCredential credential, HttpRequestBase request, Object body)
            throws AzureApiException {
        // Basic authorization with an empty user name and the token as password: ":" plus the
        // token is UTF-8 encoded, then Base64 encoded.
        String auth = Base64.getEncoder()
                .encodeToString((":" + credential.getToken()).getBytes(StandardCharsets.UTF_8));
        request.setHeader("Authorization", "Basic " + auth);
        request.setHeader("Accept", "application/json");
        if (body != null) {
            ((HttpEntityEnclosingRequestBase) request)
                    .setEntity(new StringEntity(GSON.toJson(body), ContentType.APPLICATION_JSON));
        }
        // createSystem takes its settings, such as a proxy, from the JVM's system properties; the
        // client and the response are closed when the block ends, after the body has been read
        // into text.
        try (CloseableHttpClient client = HttpClients.createSystem();
                CloseableHttpResponse response = client.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            // A response without an entity counts as empty text, which Gson parses to null, so the
            // methods that ignore the answer also accept an empty one.
            String text = response.getEntity() == null ? ""
                    : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // Integer division keeps the hundreds digit, so 200 to 299 pass, while e.g. 302 or 404
            // throw with the method, URI, status and response text.
            if (status / 100 != 2) {
                throw new AzureApiException(request.getMethod() + " " + request.getURI() + ": " + status + " " + text);
            }
            return GSON.fromJson(text, JsonElement.class);
        } catch (IOException | RuntimeException e) {
            // I/O and runtime failures inside the try, such as malformed JSON, are wrapped with
            // their cause; the status exception above is neither of these and passes through
            // unwrapped.
            throw new AzureApiException(e);
        }
    }

    /**
     * Maps the parsed tree onto the given class; when the response had no body the tree is null,
     * and so is the result.
     */
    private static <T> T send(AzureCredential credential, HttpRequestBase request, Object body, Class<T> type)
            throws AzureApiException {
        return GSON.fromJson(send(credential, request, body), type);
    }

    /**
     * The latest build of the build definition; null when it has none.
     */
    public static AzureBuildRef getLatestBuildNumber(AzureCredential credential, String projectId,
            int buildDefinitionId) throws AzureApiException {
        // The URL asks for a single build, so only element 0 of "value" is read; a missing or
        // empty array gives null.
        JsonArray builds = send(credential, new HttpGet(AzureAPIProvider.getLatestBuildUrl(credential.getServerUrl(),
                projectId, buildDefinitionId)), null).getAsJsonObject().getAsJsonArray("value");
        return builds == null || builds.isEmpty() ? null : GSON.fromJson(builds.get(0), AzureBuildRef.class);
    }

    /**
     * The latest release of the release definition with the environment of it that is in progress; null when none
     * of its environments is.
     */
    public static AzureReleaseRef getLatestReleaseWithInProgressEnvironment(AzureCredential credential,
            String projectId, int releaseDefinitionId) throws AzureApiException {
        JsonArray releases = send(credential, new HttpGet(AzureAPIProvider.getLatestReleaseUrl(
                credential.getServerUrl(), projectId, releaseDefinitionId)), null).getAsJsonObject()
                .getAsJsonArray("value");
        if (releases == null || releases.isEmpty()) {
            return null;
        }
        JsonObject release = releases.get(0).getAsJsonObject();
        // The first environment whose status is exactly "inProgress" wins, e.g. [succeeded,
        // inProgress, notStarted] gives the second one's id.
        for (JsonElement environment : release.getAsJsonArray("environments")) {
            if ("inProgress".equals(environment.getAsJsonObject().get("status").getAsString())) {
                return new AzureReleaseRef(release.get("id").getAsInt(),
                        environment.getAsJsonObject().get("id").getAsInt());
            }
        }
        return null;
    }

    /**
     * The suites, of any test plan, that hold the test case.
     */
    public static List<AzureTestSuiteRef> getTestSuitesByTestCase(AzureCredential credential, int testCaseId)
            throws AzureApiException {
        JsonElement suites = send(credential, new HttpGet(AzureAPIProvider.getTestSuitesByTestCaseUrl(
                credential.getServerUrl(), testCaseId)), null).getAsJsonObject().get("value");
        // Gson gives an array and List.of wraps it unmodifiable; the ArrayList copy gives the
        // caller a list it may change.
        return new ArrayList<>(List.of(GSON.fromJson(suites, AzureTestSuiteRef[].class)));
    }

    public static AzureTestPointList getTestPointListByTestCase(AzureCredential credential, String projectId,
            int planId, int suiteId, int testCaseId) throws AzureApiException {
        return send(credential, new HttpGet(AzureAPIProvider.getTestPointsUrl(credential.getServerUrl(), projectId,
                planId, suiteId, testCaseId)), null, AzureTestPointList.class);
    }

    /**
     * Makes an automated test run of the test points of the plan, for the build (-1: none) and the release (null:
     * none).
     */
    public static AzureTestRun createTestRun(AzureCredential credential, String projectId, int buildId,
            String name, String comment, int planId, int[] pointIds, AzureReleaseRef release)
            throws AzureApiException {
        // The body is built by hand so that the build and release fields can be left out entirely
        // instead of being sent as null.
        JsonObject run = new JsonObject();
        run.addProperty("name", name);
        run.addProperty("comment", comment);
        run.addProperty("automated", true);
        // Plan and build go as objects with a string id, e.g. plan 12 becomes {"id":"12"}.
        run.add("plan", GSON.toJsonTree(new IdRef(String.valueOf(planId))));
        run.add("pointIds", GSON.toJsonTree(IntStream.of(pointIds).boxed().toArray()));
        // Any negative buildId leaves the build out; 0 is sent.
        if (buildId >= 0) {
            run.add("build", GSON.toJsonTree(new IdRef(String.valueOf(buildId))));
        }
        if (release != null) {
            run.addProperty("releaseUri", "vstfs:///ReleaseManagement/Release/" + release.getId());
            run.addProperty("releaseEnvironmentUri",
                    "vstfs:///ReleaseManagement/Environment/" + release.getEnvironmentId());
        }
        return send(credential, new HttpPost(AzureAPIProvider.getTestRunsUrl(credential.getServerUrl(), projectId)),
                run, AzureTestRun.class);
    }

    public static AzureTestCaseResultBody getTestCaseResults(AzureCredential credential, String projectId,
            AzureTestRun testRun) throws AzureApiException {
        return send(credential, new HttpGet(AzureAPIProvider.getTestResultsUrl(credential.getServerUrl(), projectId,
                testRun.getId())), null, AzureTestCaseResultBody.class);
    }

    public static void updateTestCaseResults(AzureCredential credential, String projectId, AzureTestRun testRun,
            AzureTestCaseResult[] results) throws AzureApiException {
        // The whole array goes as one JSON array in a PATCH; the parsed answer is dropped.
        send(credential, new HttpPatch(AzureAPIProvider.getTestResultsUrl(credential.getServerUrl(), projectId,
                testRun.getId())), results);
    }

    public static void uploadAttachment(AzureCredential credential, String projectId, AzureTestRun testRun,
            AzureTestAttachment attachment) throws AzureApiException {
        // Gson writes the file name, the Base64 stream and the fixed attachment type; the
        // transient local path is not sent.
        send(credential, new HttpPost(AzureAPIProvider.getTestRunAttachmentsUrl(credential.getServerUrl(),
                projectId, testRun.getId())), attachment);
    }

    public static AzureTestRun completeTestRun(AzureCredential credential, String projectId, AzureTestRun testRun)
            throws AzureApiException {
        // Only the state is sent, so the PATCH just completes the run; the server's answer comes
        // back as a new AzureTestRun.
        JsonObject state = new JsonObject();
        state.addProperty("state", "Completed");
        return send(credential, new HttpPatch(AzureAPIProvider.getTestRunUrl(credential.getServerUrl(), projectId,
                testRun.getId())), state, AzureTestRun.class);
    }

    public static AzureUpdateWorkItemsBatchResBody bulkUpdateWorkItems(AzureCredential credential,
            AzureUpdateWorkItemsBatchReqBodyItem[] items) throws AzureApiException {
        // workItemId is transient and stays local; each item's method, uri, headers and operations
        // form one sub-request of the batch.
        return send(credential, new HttpPost(AzureAPIProvider.getWorkItemsUpdateBatchUrl(credential.getServerUrl())),
                items, AzureUpdateWorkItemsBatchResBody.class);
    }

    public static AzureGetWorkItemsBatchResBody bulkRetrieveWorkItemsBatch(AzureCredential credential,
            AzureGetWorkItemsBatchReqBody body) throws AzureApiException {
        return send(credential, new HttpPost(AzureAPIProvider.getWorkItemsBatchUrl(credential.getServerUrl())), body,
                AzureGetWorkItemsBatchResBody.class);
    }

    public static AzureTestConfigurationsRef getAllTestConfigurations(AzureCredential credential, String projectId)
            throws AzureApiException {
        return send(credential, new HttpGet(AzureAPIProvider.getTestConfigurationsUrl(credential.getServerUrl(),
                projectId)), null, AzureTestConfigurationsRef.class);
    }

    /**
     * A reference by id, as the API takes it in a request body.
     */
    private static class IdRef {

        private final String id;

        IdRef(String id) {
            this.id = id;
        }
    }
}
