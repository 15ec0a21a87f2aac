/*
 * Client for a test-analytics REST server: each request method builds its URI from only the
 * scheme, host and port of options.getServerUrl(), attaches the session's bearer token, sends the
 * call through the injected IHttpClient with the proxy configured for ProxyType.AUTHENTICATION,
 * and maps the JSON reply to model objects. Search-style reads encode a JSON query built with
 * JsonBuilder into the q parameter of /api/v1/search, while writes post Gson-serialized bodies or
 * multipart forms. Apart from the report download, every call goes through sendGetRequest,
 * sendPostRequest or sendPutRequest, which turn 4xx and 5xx replies into exceptions whose message
 * comes from extractErrorMessage. Most public methods rethrow failures through
 * AnalyticsApiException.wrap, and both injected fields must be filled by the dependency-injection
 * container before any request is made.
 */
package com.evvania.katalon.testops.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evvania.katalon.core.util.JsonBuilder;
import com.evvania.katalon.logging.LogUtil;
import com.evvania.katalon.network.core.model.Authentication;
import com.evvania.katalon.network.core.model.BearerAuthentication;
import com.evvania.katalon.network.core.model.HttpOptions;
import com.evvania.katalon.network.core.model.HttpResponse;
import com.evvania.katalon.network.core.model.config.ProxyConfig;
import com.evvania.katalon.network.core.model.config.ProxyType;
import com.evvania.katalon.network.core.model.exception.HttpException;
import com.evvania.katalon.network.core.model.exception.InvalidRequestException;
import com.evvania.katalon.network.core.model.exception.NetworkErrorException;
import com.evvania.katalon.network.core.model.exception.ResponseErrorException;
import com.evvania.katalon.network.core.model.exception.ServerErrorException;
import com.evvania.katalon.network.core.services.IDownloadProgress;
import com.evvania.katalon.network.core.services.IHttpClient;
import com.evvania.katalon.network.core.services.INetworkPreferences;
import com.evvania.katalon.session.core.model.AuthenticationToken;
import com.evvania.katalon.session.core.model.OrganizationSetting;
import com.evvania.katalon.testops.core.model.AnalyticsApiKey;
import com.evvania.katalon.testops.core.model.AnalyticsExecution;
import com.evvania.katalon.testops.core.model.AnalyticsExecutionStage;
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
import com.evvania.katalon.testops.core.services.ITestOpsService;
import com.evvania.katalon.testops.dto.AnalyticsExecutionPage;
import com.evvania.katalon.testops.dto.AnalyticsOrganizationPage;
import com.evvania.katalon.testops.dto.AnalyticsPage;
import com.evvania.katalon.testops.dto.AnalyticsPlanPage;
import com.evvania.katalon.testops.dto.AnalyticsReleasePage;
import com.evvania.katalon.testops.dto.OrganizationSettingDto;
import com.evvania.katalon.testops.dto.TestCaseIdentity;
import com.evvania.katalon.testops.dto.TestOpsProjectStatisticsPage;
import com.evvania.katalon.util.RetryController;

import jakarta.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * The e4 annotation lets the injector create this class on demand, which is how httpClient and
 * networkPreferences get their values.
 */
@Creatable
public class TestOpsService implements ITestOpsService {

    /**
     * Passed to RetryController.setDelay as the pause between upload attempts in
     * uploadFileWithRetry; the unit is whatever RetryController expects.
     */
    private static final long DEFAULT_WAIT_TIME = 3;

    /**
     * Kept as a String and parsed with Integer.valueOf wherever a query needs it, so every paged
     * search except getCompletedExecutions asks for 30 rows per page.
     */
    public static final String SIZE_OF_EACH_PAGE = "30";

    /**
     * Upper bound handed to RetryController.setMaxRetries, and also the total shown in the
     * "(n/total)" retry log line.
     */
    public static final int DEFAULT_RETRY_TIMES = 3;

    @Inject
    private IHttpClient httpClient;

    @Inject
    private INetworkPreferences networkPreferences;

    /**
     * Shared, configured mapper used only where AnalyticsExecutionPage is parsed. JavaTimeModule
     * lets java.time fields deserialize, disabling FAIL_ON_UNKNOWN_PROPERTIES lets the server add
     * fields without breaking parsing, and the registered deserializer decides how executionStage
     * text becomes an AnalyticsExecutionStage. Other replies are parsed by HttpResponse.json
     * without this mapper.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .registerModule(new SimpleModule().addDeserializer(AnalyticsExecutionStage.class,
                    new AnalyticsExecutionStage.Deserializer()));

    /**
     * Builds an Apache RequestConfig where 15 * 1000 = 15000 ms bounds each of the three waits:
     * getting a pooled connection, opening the socket, and the gap between data packets on a read.
     */
    public RequestConfig addRequestTimeout() {
        final int CONNECTION_TIMEOUT_MS = 15 * 1000; // Timeout in millis.
        return RequestConfig.custom()
                .setConnectionRequestTimeout(CONNECTION_TIMEOUT_MS)
                .setConnectTimeout(CONNECTION_TIMEOUT_MS)
                .setSocketTimeout(CONNECTION_TIMEOUT_MS)
                .build();
    }

    @Override
    public File downloadReport(Long executionId, IDownloadProgress progress, TestOpsRequestOptions options)
            throws AnalyticsApiException {
        // Token and server URL are read before the try, so a missing session or options object
        // fails here without being logged or wrapped.
        AuthenticationToken token = options.getSession().getToken();
        String serverUrl = options.getServerUrl();
        try {
            URI baseUri = new URI(serverUrl);
            URI uri = new URIBuilder().setScheme(baseUri.getScheme()).setHost(baseUri.getHost())
                    .setPort(baseUri.getPort())
                    .setPath(String.format("/api/v1/executions/%d" + "/download-file", executionId)).build();

            // Unlike the send helpers, this path does not check the token for null before reading
            // its access token.
            Authentication authentication = new BearerAuthentication(token.getAccessToken());

            ProxyConfig proxyConfig = networkPreferences.getProxyConfig(ProxyType.AUTHENTICATION);
            HttpOptions httpOptions = new HttpOptions.Builder().headers(new HashMap<>())
                    .authentication(authentication).proxy(proxyConfig).build();

            // The report lands in a new temp file with a "katalon_tmp_report" prefix and ".zip"
            // suffix in the JVM temp directory; the returned File is the caller's to read and
            // delete.
            File file = File.createTempFile("katalon_tmp_report", ".zip");

            FileOutputStream outputStream = new FileOutputStream(file);

            // The client streams the response body into the file and reports progress through the
            // supplied callback; the file is returned only after this call finishes.
            httpClient.download(uri, outputStream, httpOptions, progress);

            return file;
        } catch (Exception e) {
            // Any failure, including URI parsing, temp file creation or the download itself, is
            // logged first and then wrapped, so callers only see AnalyticsApiException.
            LogUtil.logError(e);
            throw AnalyticsApiException.wrap(e);
        }
    }

    /**
     * Serializes any object with a default Gson instance and wraps the UTF-8 bytes as a request
     * body. Default Gson leaves out null fields, and no content type is set on the entity here.
     */
    protected ByteArrayEntity asBodyEntity(Object data) {
        Gson gson = new GsonBuilder().create();

        return new ByteArrayEntity(gson.toJson(data).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Picks a readable error text from a JSON error body by checking "message" first, then
     * "error_description", then falling back to the raw body. For example,
     * {"error_description":"bad token"} yields "bad token", while a non-JSON body such as "Gateway
     * Timeout" is returned unchanged. Any parse failure, including a null body, also ends in the
     * fallback.
     */
    public String extractErrorMessage(String responseBody) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode rootNode = objectMapper.readTree(responseBody);
            // path() returns a missing node instead of null, and asText(null) turns both a missing
            // key and a JSON null into null, which is what the next check relies on.
            String message = rootNode.path("message").asText(null);
            if (message != null) {
                return message;
            }

            // If "message" is not found, try to extract "error_description"
            message = rootNode.path("error_description").asText(null);
            if (message == null) {
                return responseBody;
            }
            return message;
        } catch (Exception e) {
            return responseBody;
        }
    }

    /**
     * Returns the key of the first entry from fetchApiKeys, or null when the account has no API
     * keys.
     */
    @Override
    public String fetchAPIKey(TestOpsRequestOptions options) throws AnalyticsApiException {
        List<AnalyticsApiKey> apiKeys = fetchApiKeys(options);
        String firstAPIKey = apiKeys.isEmpty() ? null : apiKeys.get(0).getKey();
        return firstAPIKey;
    }

    /**
     * Runs a search for ApiKey records. Because the query asks for page 0 with size 1 sorted by
     * createdAt ascending, the list holds at most the single oldest key.
     */
    public List<AnalyticsApiKey> fetchApiKeys(TestOpsRequestOptions options)
            throws AnalyticsApiException {
        AuthenticationToken token = options.getSession().getToken();
        String serverUrl = options.getServerUrl();
        try {
            // JsonBuilder produces the search body: type names the record kind, conditions,
            // functions and groupBys are sent as empty arrays, and pagination carries page, size
            // and sort strings in "field,direction" form.
            String query = JsonBuilder.object()
                    .property("type", "ApiKey")
                    .array("conditions")
                    .array("functions")
                    .object("pagination", ObjectBuilder -> ObjectBuilder.property("page", 0)
                            .property("size", 1)
                            .array("sorts", "createdAt,asc"))
                    .array("groupBys")
                    .toJson();

            URI baseUri = new URI(serverUrl);

            // URIBuilder percent-encodes the JSON query as the value of the q parameter, so the
            // raw JSON can be passed in unescaped.
            URI uri = new URIBuilder().setScheme(baseUri.getScheme())
                    .setHost(baseUri.getHost())
                    .setPort(baseUri.getPort())
                    .setPath("/api/v1/search")
                    .setParameter("q", query)
                    .build();

            HttpResponse response = sendGetRequest(uri, token);

            // An anonymous TypeReference subclass keeps the generic element type AnalyticsApiKey
            // at run time so the page content is parsed as API keys.
            AnalyticsPage<AnalyticsApiKey> result = response.json(new TypeReference<AnalyticsPage<AnalyticsApiKey>>() {});

            return result.getContent();
        } catch (Exception e) {
            throw AnalyticsApiException.wrap(e);
        }
    }

    /**
     * Returns the newest completed executions of a project, limited to one page of the
     * caller-given size and sorted by "order" descending. The three conditions are combined by the
     * server: project id match, executionStage COMPLETED, and status not INCOMPLETE.
     */
    @Override
    public List<AnalyticsExecution> getCompletedExecutions(Long projectId, int size, TestOpsRequestOptions options)
            throws AnalyticsApiException {
        try {
            String query = JsonBuilder.object()
                    .property("type", "Execution")
                    .array("conditions", ArrayBuilder -> {
                        ArrayBuilder.push(JsonBuilder.object()
                                .property("key", "Project.id")
                                .property("operator", "=")
                                .property("value", String.valueOf(projectId))
                                .build());
                        ArrayBuilder.push(JsonBuilder.object()
                                .property("key", "executionStage")
                                .property("operator", "=")
                                .property("value", "COMPLETED")
                                .build());
                        ArrayBuilder.push(JsonBuilder.object()
                                .property("key", "status")
                                .property("operator", "!=")
                                .property("value", "INCOMPLETE")
                                .build());
                    })
                    .object("pagination", ObjectBuilder -> ObjectBuilder.property("page", 0)
                            .property("size", size)
                            .array("sorts", "order,desc"))
                    .toJson();

            AuthenticationToken token = options.getSession()
                    .getToken();
            String serverUrl = options.getServerUrl();
            URI baseUri = new URI(serverUrl);
            URI uri = new URIBuilder().setScheme(baseUri.getScheme())
                    .setHost(baseUri.getHost())
                    .setPort(baseUri.getPort())
                    .setPath("/api/v1/search")
                    .setParameter("q", query)
                    .build();

            HttpResponse response = sendGetRequest(uri, token);

            // The shared mapper is needed here so executionStage values go through the custom
            // AnalyticsExecutionStage deserializer.
            AnalyticsExecutionPage result = response.json(AnalyticsExecutionPage.class, mapper);

            // Arrays.asList returns a fixed-size list backed by the page array; callers can
            // replace elements but adding or removing throws UnsupportedOperationException.
            return Arrays.asList(result.getContent());
        } catch (Exception e) {
            throw AnalyticsApiException.wrap(e);
        }
    }

    /**
     * Searches the ExecutionWithoutTestSuiteCollection record type for completed, non-INCOMPLETE
     * runs of one test suite, matched on project id, suite path, suite name and a KATALON_STUDIO
     * suite type. Only the first page of SIZE_OF_EACH_PAGE rows, newest id first, is fetched.
     */
    @Override
    public List<AnalyticsExecution> getCompletedExecutionTestSuite(Long projectId, String testSuitePath,
            String testSuiteName, int size, TestOpsRequestOptions options) throws AnalyticsApiException {
        try {
            String query = JsonBuilder.object()
                    .property("type", "ExecutionWithoutTestSuiteCollection")
                    .array("conditions", ArrayBuilder -> {
                        ArrayBuilder.push(JsonBuilder.object()
                                .property("key", "Project.id")
                                .property("operator", "=")
                                .property("value", String.valueOf(projectId))
                                .build());
                        ArrayBuilder.push(JsonBuilder.object()
                                .property("key", "TestSuite.path")
                                .property("operator", "=")
                                .property("value", testSuitePath)
                                .build());
                        ArrayBuilder.push(JsonBuilder.object()
                                .property("key", "TestSuite.name")
                                .property("operator", "=")
                                .property("value", testSuiteName)
                                .build());
                        ArrayBuilder.push(JsonBuilder.object()
                                .property("key", "TestSuite.type")
                                .property("operator", "=")
                                .property("value", "KATALON_STUDIO")
                                .build());
                        ArrayBuilder.push(JsonBuilder.object()
                                .property("key", "executionStage")
                                .property("operator", "=")
                                .property("value", "COMPLETED")
                                .build());
                        ArrayBuilder.push(JsonBuilder.object()
                                .property("key", "status")
                                .property("operator", "!=")
                                .property("value", "INCOMPLETE")
                                .build());
                    })
                    .object("pagination", ObjectBuilder -> ObjectBuilder.property("page", 0)
                            .property("size", Integer.valueOf(SIZE_OF_EACH_PAGE))
                            .array("sorts", "id,desc"))
                    .toJson();

            AuthenticationToken token = options.getSession()
                    .getToken();
            String serverUrl = options.getServerUrl();
            URI baseUri = new URI(serverUrl);
            URI uri = new URIBuilder().setScheme(baseUri.getScheme())
                    .setHost(baseUri.getHost())
                    .setPort(baseUri.getPort())
                    .setPath("/api/v1/search")
                    .setParameter("q", query)
                    .build();

            HttpResponse response = sendGetRequest(uri, token);

            // Parsed with the shared mapper for the same stage-deserializer reason as
            // getCompletedExecutions.
            AnalyticsExecutionPage result = response.json(AnalyticsExecutionPage.class, mapper);

            return Arrays.asList(result.getContent());
        } catch (Exception e) {
            throw AnalyticsApiException.wrap(e);
        }
    }

    /**
     * Reads only page 0 of the project's executions, 30 rows sorted by order descending, and
     * removes any whose stage is RUNNING. The result is a new ArrayList, so unlike most other list
     * results here it can be modified.
     */
    @Override
    public List<AnalyticsExecution> getExecutions(Long projectId, TestOpsRequestOptions options)
            throws AnalyticsApiException {
        try {
            AnalyticsExecutionPage response = getExecutionPage(projectId, 0, options);

            List<AnalyticsExecution> executions = new ArrayList<>();

            // An empty page adds nothing, so a project with no executions yields an empty list
            // rather than an error.
            if (!response.isEmpty()) {
                executions.addAll(Arrays.asList(response.getContent()));
            }

            // The comparison uses != on the enum, so executions with a null stage are kept.
            return executions.stream()
                    .filter(e -> e.getExecutionStage() != AnalyticsExecutionStage.RUNNING)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw AnalyticsApiException.wrap(e);
        }
    }

    /**
     * Fetches page 0 of releases with activeOnly false, so closed releases are included; the sort
     * "closed,asc" then "name,asc" places open releases first.
     */
    @Override
    public List<AnalyticsRelease> getFirstReleasesPage(Long projectId, TestOpsRequestOptions options) throws AnalyticsApiException {
        try {
            AnalyticsReleasePage response = getReleasePage(projectId, 0, false, options);

            return Arrays.asList(response.getContent());
        } catch (Exception e) {
            throw AnalyticsApiException.wrap(e);
        }
    }

    /**
     * Asks the server for numberUploadInfo upload targets for the project in one call. Errors are
     * logged before being wrapped, and the reply is parsed as an ArrayList of AnalyticsUploadInfo.
     */
    @Override
    public List<AnalyticsUploadInfo> getMultipleUploadInfo(Long projectId, Long numberUploadInfo,
            TestOpsRequestOptions options) throws AnalyticsApiException {
        AuthenticationToken token = options.getSession().getToken();
        String serverUrl = options.getServerUrl();
        try {
            URI baseUri = new URI(serverUrl);
            URI uri = new URIBuilder().setScheme(baseUri.getScheme())
                    .setHost(baseUri.getHost())
                    .setPort(baseUri.getPort())
                    .setPath("/api/v1/files/upload-urls")
                    .setParameter("projectId", String.valueOf(projectId))
                    .setParameter("numberUrl", String.valueOf(numberUploadInfo))
                    .build();

            HttpResponse response = sendGetRequest(uri, token);

            return response.<List<AnalyticsUploadInfo>> json(new TypeReference<ArrayList<AnalyticsUploadInfo>>() {});
        } catch (Exception e) {
            LogUtil.logError(e);
            throw AnalyticsApiException.wrap(e);
        }
    }

    /**
     * Unlike most methods here there is no try block: a malformed server URL surfaces as
     * URISyntaxException and 4xx or 5xx replies surface as the HttpException subtypes thrown by
     * sendGetRequest. organizationId is turned into a string with Long.toString, so a null id
     * throws before any request is sent.
     */
    @Override
    public OrganizationSetting getOrganizationSetting(Long organizationId, TestOpsRequestOptions options)
            throws TestOpsException, URISyntaxException, HttpException {
        AuthenticationToken token = options.getSession()
                .getToken();
        String serverUrl = options.getServerUrl();
        URI baseUri = new URI(serverUrl);
        URI uri = new URIBuilder().setScheme(baseUri.getScheme())
                .setHost(baseUri.getHost())
                .setPort(baseUri.getPort())
                .setPath("/api/v1/organizations/setting")
                .addParameter("organizationId", Long.toString(organizationId))
                .build();

        HttpResponse response = sendGetRequest(uri, token);

        OrganizationSettingDto organizationSettingDto = response.json(OrganizationSettingDto.class);

        // The DTO mirrors the JSON reply and is converted to the session model before it leaves
        // this class.
        return organizationSettingDto.toDomainModel();
    }

    /**
     * Lists the project's RunConfiguration records from the first page only: up to 30, sorted by
     * name ascending.
     */
    @Override
    public List<AnalyticsPlan> getPlans(Long projectId, TestOpsRequestOptions options)
            throws AnalyticsApiException {
        try {
            String query = JsonBuilder.object()
                    .property("type", "RunConfiguration")
                    .array("groupBys")
                    .array("conditions", ArrayBuilder -> ArrayBuilder
                            .push(JsonBuilder.object()
                                    .property("key", "Project.id")
                                    .property("operator", "=")
                                    .property("value", String.valueOf(projectId))
                                    .build()))
                    .array("functions")
                    .object("pagination", ObjectBuilder -> ObjectBuilder.property("page", 0)
                            .property("size", Integer.valueOf(SIZE_OF_EACH_PAGE))
                            .array("sorts", "name,asc"))
                    .toJson();

            AuthenticationToken token = options.getSession()
                    .getToken();
            String serverUrl = options.getServerUrl();
            URI baseUri = new URI(serverUrl);
            URI uri = new URIBuilder().setScheme(baseUri.getScheme())
                    .setHost(baseUri.getHost())
                    .setPort(baseUri.getPort())
                    .setPath("/api/v1/search")
                    .setParameter("q", query)
                    .build();

            HttpResponse response = sendGetRequest(uri, token);

            AnalyticsPlanPage result = response.json(AnalyticsPlanPage.class);

            return Arrays.asList(result.getContent());
        } catch (Exception e) {
            throw AnalyticsApiException.wrap(e);
        }
    }

    /**
     * Calls the current-user endpoint and returns the projects carried in that reply; the token
     * decides which user's projects are listed.
     */
    @Override
    public List<AnalyticsProject> getProjects(TestOpsRequestOptions options) throws AnalyticsApiException {
        AuthenticationToken token = options.getSession()
                .getToken();
        String serverUrl = options.getServerUrl();
        try {
            URI baseUri = new URI(serverUrl);
            URI uri = new URIBuilder().setScheme(baseUri.getScheme())
                    .setHost(baseUri.getHost())
                    .setPort(baseUri.getPort())
                    .setPath("/api/v1/users/me")
                    .build();

            HttpResponse response = sendGetRequest(uri, token);

            AnalyticsOrganizationPage organizationPage = response.json(AnalyticsOrganizationPage.class);

            return organizationPage.getProjects();
        } catch (Exception e) {
            throw AnalyticsApiException.wrap(e);
        }
    }

    /**
     * Queries ProjectStatisticsCustomizeTime over a seven-day window in the system default time
     * zone and returns the first statistics row. If the server returns no rows, get(0) throws
     * IndexOutOfBoundsException, which the catch wraps like any other failure.
     */
    @Override
    public TestOpsProjectStatistics getProjectStatisticsInLast7Days(Long projectId, TestOpsRequestOptions options)
            throws AnalyticsApiException {
        try {
            // Get the current ZonedDateTime
            ZonedDateTime today = ZonedDateTime.now();

            // First day of the 7-day range that ends today
            ZonedDateTime last7Days = today.minusDays(6);

            // minusDays(6) plus today gives seven calendar days: if today is day D, startTime is
            // D-6 at 00:00:00 and endTime is D at 23:59:59, both with the current zone offset.
            ZonedDateTime startTime = last7Days.with(LocalTime.of(0, 0, 0));
            ZonedDateTime endTime = today.with(LocalTime.of(23, 59, 59));

            // The "xxx" offset pattern always writes a numeric offset such as +07:00, and +00:00
            // for UTC, never the letter Z.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

            String startTimeString = startTime.format(formatter);
            String endTimeString = endTime.format(formatter);

            String query = JsonBuilder.object()
                    .property("type", "ProjectStatisticsCustomizeTime")
                    .array("conditions", ArrayBuilder -> {
                        ArrayBuilder.push(JsonBuilder.object()
                                .property("key", "Project.id")
                                .property("operator", "=")
                                .property("value", String.valueOf(projectId))
                                .build());
                        // The two startTime conditions are inclusive on both ends, so runs
                        // starting exactly at midnight of D-6 or at 23:59:59 of D are counted.
                        ArrayBuilder.push(JsonBuilder.object()
                                .property("key", "startTime")
                                .property("operator", ">=")
                                .property("value", startTimeString)
                                .build());
                        ArrayBuilder.push(JsonBuilder.object()
                                .property("key", "startTime")
                                .property("operator", "<=")
                                .property("value", endTimeString)
                                .build());
                    })
                    .object("pagination", ObjectBuilder -> ObjectBuilder.property("page", 0)
                            .property("size", Integer.valueOf(SIZE_OF_EACH_PAGE))
                            .array("sorts", "name,asc"))
                    .toJson();

            AuthenticationToken token = options.getSession()
                    .getToken();
            String serverUrl = options.getServerUrl();
            URI baseUri = new URI(serverUrl);
            URI uri = new URIBuilder().setScheme(baseUri.getScheme())
                    .setHost(baseUri.getHost())
                    .setPort(baseUri.getPort())
                    .setPath("/api/v1/search")
                    .setParameter("q", query)
                    .build();

            HttpResponse response = sendGetRequest(uri, token);

            TestOpsProjectStatisticsPage result = response.json(TestOpsProjectStatisticsPage.class);

            return Arrays.asList(result.getContent()).get(0);
        } catch (Exception e) {
            throw AnalyticsApiException.wrap(e);
        }
    }

    /**
     * Collects every open release of the project across all pages, since activeOnly is true.
     */
    @Override
    public List<AnalyticsRelease> getReleases(Long projectId, TestOpsRequestOptions options)
            throws AnalyticsApiException {
        try {
            AnalyticsReleasePage response = getReleasePage(projectId, 0, true, options);

            List<AnalyticsRelease> releases = new ArrayList<>();

            if (!response.isEmpty()) {
                releases.addAll(Arrays.asList(response.getContent()));
            }

            // Walks pages until one is empty or marked last. For example, with 65 open releases
            // and pages of 30, page 0 is not last, so page 1 is fetched; that page is not last
            // either, so page 2 is fetched with 5 rows; it is last and the loop ends with 65
            // releases.
            while (!response.isEmpty() && !response.isLast()) {
                // The next page number comes from the reply's own pageable data, not from a local
                // counter.
                response = getReleasePage(projectId, response.getPageable().getPageNumber() + 1, true, options);

                releases.addAll(Arrays.asList(response.getContent()));
            }

            return releases;
        } catch (Exception e) {
            throw AnalyticsApiException.wrap(e);
        }
    }

    /**
     * Posts up to 30 test case identities, each split into folder path and file name, and returns
     * the statistics the server reports for them.
     */
    @Override
    public List<AnalyticsTestCase> getTestCaseRuns(Long projectId, List<String> testCaseIds,
            TestOpsRequestOptions options) throws AnalyticsApiException {
        AuthenticationToken token = options.getSession().getToken();
        String serverUrl = options.getServerUrl();
        try {
            URI baseUri = new URI(serverUrl);

            URI uri = new URIBuilder().setScheme(baseUri.getScheme())
                    .setHost(baseUri.getHost())
                    .setPort(baseUri.getPort())
                    .setPath("/api/v1/test-cases/statistics")
                    .build();

            List<TestCaseIdentity.IdentityResource> identityResources = new ArrayList<>();
            int numberOfTestCaseIds = 0;
            // Iterating a null testCaseIds list throws NullPointerException inside the try, so it
            // is wrapped like other failures.
            for (String testCaseId : testCaseIds) {
                // Caps the request at 30 identities: once 30 valid ids are collected, the next
                // loop pass stops. Ids skipped below are not counted toward the cap.
                if (numberOfTestCaseIds > 29) {
                    break;
                }

                // String.split drops trailing empty parts, so "Folder/" gives one part and is
                // skipped, while "/Case" gives two parts.
                String[] parts = testCaseId.split("/");

                if (parts.length >= 2) {
                    String name = parts[parts.length - 1];

                    // The path is everything before the last slash. For example, "Test
                    // Cases/Login/Valid" gives path "Test Cases/Login" and name "Valid", and
                    // "/Case" gives path "" and name "Case".
                    String path = testCaseId.substring(0, testCaseId.lastIndexOf('/'));

                    TestCaseIdentity.IdentityResource identityResource = new TestCaseIdentity.IdentityResource();

                    identityResource.setName(name);
                    identityResource.setPath(path);

                    identityResources.add(identityResource);

                    numberOfTestCaseIds++;
                }
            }

            TestCaseIdentity testCaseIdentity = new TestCaseIdentity();
            testCaseIdentity.setProjectId(projectId);
            testCaseIdentity.setIdentityResources(identityResources);

            // The identity object is sent as a Gson JSON body in a POST.
            HttpResponse response = sendPostRequest(uri, token, asBodyEntity(testCaseIdentity));

            return response.<List<AnalyticsTestCase>> json(new TypeReference<List<AnalyticsTestCase>>() {});
        } catch (Exception e) {
            throw AnalyticsApiException.wrap(e);
        }
    }

    /**
     * Sends the current local time with its zone offset as timeString so the server can compute
     * execution totals relative to the caller's clock.
     */
    @Override
    public TestOpsTotalExecutionStatistics getTotalExecutionsStatistics(Long projectId, TestOpsRequestOptions options)
            throws AnalyticsApiException {
        try {
            // Create a formatter for the desired format
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

            AuthenticationToken token = options.getSession().getToken();
            String serverUrl = options.getServerUrl();

            URI baseUri = new URI(serverUrl);

            URI uri = new URIBuilder().setScheme(baseUri.getScheme())
                    .setHost(baseUri.getHost())
                    .setPort(baseUri.getPort())
                    .setPath("/api/v1/total-execution-comparison")
                    .setParameter("projectId", String.valueOf(projectId))
                    .setParameter("timeString", ZonedDateTime.now().format(formatter))
                    .build();

            HttpResponse ssfResponse = sendGetRequest(uri, token);

            return ssfResponse.json(TestOpsTotalExecutionStatistics.class);
        } catch (Exception e) {
            throw AnalyticsApiException.wrap(e);
        }
    }

    /**
     * Uploads one report file as a multipart form together with the project id, batch timestamp,
     * folder path and an end flag, and returns the executions the server reports back.
     */
    @Override
    public List<AnalyticsExecution> sendLog(Long projectId, Long timestamp, String folderName, File file, boolean isEnd,
            TestOpsRequestOptions options) throws AnalyticsApiException {
        AuthenticationToken token = options.getSession()
                .getToken();
        String serverUrl = options.getServerUrl();
        try {
            URI baseUri = new URI(serverUrl);
            URI uri = new URIBuilder().setScheme(baseUri.getScheme())
                    .setHost(baseUri.getHost())
                    .setPort(baseUri.getPort())
                    .setPath("/api/v1/katalon-test-reports")
                    .build();

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // BROWSER_COMPATIBLE mode writes only the basic Content-Disposition headers for each
            // part, the way a browser form upload would.
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            // Concatenating with "" converts the values to text, so a null projectId or timestamp
            // is sent as the string "null" rather than failing.
            builder.addPart("projectId", new StringBody((projectId + ""), ContentType.MULTIPART_FORM_DATA));
            builder.addPart("batch", new StringBody((timestamp + ""), ContentType.MULTIPART_FORM_DATA));
            builder.addPart("folderPath", new StringBody(folderName, ContentType.MULTIPART_FORM_DATA));
            builder.addPart("isEnd", new StringBody((isEnd + ""), ContentType.MULTIPART_FORM_DATA));
            // The file part is sent as application/octet-stream with the file's own name.
            builder.addPart("file", new FileBody(file, ContentType.DEFAULT_BINARY));

            HttpEntity entity = builder.build();

            HttpResponse response = sendPostRequest(uri, token, entity);

            return response.<List<AnalyticsExecution>> json(new TypeReference<ArrayList<AnalyticsExecution>>() {});
        } catch (Exception e) {
            throw AnalyticsApiException.wrap(e);
        }
    }

    /**
     * Posts one tracking record as JSON. Nothing from the reply is used; only a 4xx or 5xx status
     * turns into an exception.
     */
    @Override
    public void sendTrackingActivity(AnalyticsTracking trackingInfo, TestOpsRequestOptions options) throws AnalyticsApiException {
        AuthenticationToken token = options.getSession()
                .getToken();
        String serverUrl = options.getServerUrl();
        try {
            URI baseUri = new URI(serverUrl);

            URI uri = new URIBuilder().setScheme(baseUri.getScheme())
                    .setHost(baseUri.getHost())
                    .setPort(baseUri.getPort())
                    .setPath("/api/v1/tracking")
                    .build();

            // This Gson instance writes java.util.Date fields with milliseconds and a numeric
            // offset, for example an offset written as +0700, instead of Gson's default date text.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                    .create();

            sendPostRequest(uri, token,
                    new StringEntity(gson.toJson(trackingInfo), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw AnalyticsApiException.wrap(e);
        }
    }

    /**
     * Posts the test run as JSON to the update-result endpoint for the project; the reply body is
     * ignored once its status passes the checks in sendPostRequest.
     */
    @Override
    public void updateTestRunResult(Long projectId, AnalyticsTestRun testRun, TestOpsRequestOptions options)
            throws AnalyticsApiException {
        AuthenticationToken token = options.getSession()
                .getToken();
        String serverUrl = options.getServerUrl();
        try {
            URI baseUri = new URI(serverUrl);

            URI uri = new URIBuilder().setScheme(baseUri.getScheme())
                    .setHost(baseUri.getHost())
                    .setPort(baseUri.getPort())
                    .setPath("/api/v1/katalon/test-reports/update-result")
                    .setParameter("projectId", String.valueOf(projectId))
                    .build();

            sendPostRequest(uri, token, asBodyEntity(testRun));
        } catch (Exception e) {
            throw AnalyticsApiException.wrap(e);
        }
    }

    /**
     * PUTs the raw file bytes to the given absolute URL, which is used as-is instead of being
     * rebuilt from the server URL. With null options or a missing session the token stays null,
     * and the send helper then adds no Authorization header.
     */
    public void uploadFile(String url, File file, TestOpsRequestOptions options) throws AnalyticsApiException {
        AuthenticationToken token = (options != null && options.getSession() != null)
                ? options.getSession().getToken()
                : null;
        // try-with-resources closes the file stream whether the upload succeeds or fails.
        try (InputStream inputStream = new FileInputStream(file)) {
            // Passing file.length() lets the entity send a fixed Content-Length instead of chunked
            // encoding.
            HttpEntity entity = new InputStreamEntity(inputStream, file.length());
            sendPutRequest(new URI(url), token, entity);
        } catch (HttpException | IOException | URISyntaxException e) {
            throw AnalyticsApiException.wrap(e);
        }
    }

    /**
     * Uploads without credentials, since uploadFile gets null options, and repeats the attempt
     * only for server-side failures. The callback returns true to stop the loop and false to ask
     * RetryController for another attempt; lastError records the outcome of the most recent
     * attempt and is rethrown at the end if set.
     */
    @Override
    public void uploadFileWithRetry(String url, File file) throws AnalyticsApiException {
        RetryController retryController = new RetryController();
        retryController.setMaxRetries(DEFAULT_RETRY_TIMES);
        retryController.setDelay(DEFAULT_WAIT_TIME);
        retryController.execute(currentRetries -> {
            // The first call has a retry count of 0, so the retry message appears only from the
            // second attempt on.
            if (currentRetries > 0) {
                LogUtil.printOutputLine(MessageFormat.format("TestOps: Retry uploading file \"{0}\" ({1}/{2})",
                        file.getAbsolutePath(), currentRetries, retryController.getMaxRetries()));
            }
            try {
                uploadFile(url, file, null);
                // Clearing lastError on success matters: without it a failure from an earlier
                // attempt would still be thrown after a later attempt succeeds.
                retryController.setLastError(null);
            } catch (AnalyticsApiException e) {
                retryController.setLastError(e);
                boolean shouldRetry = false;
                String details = "";
                Throwable rootCause = e.getCause();
                // Only a ResponseErrorException cause carries a status code. For example, a 503
                // sets shouldRetry and adds " (Status Code: 503)" to the log line, while a 404
                // leaves shouldRetry false so the loop stops at once and the 404 error is thrown
                // after execute returns.
                if (rootCause instanceof ResponseErrorException) {
                    ResponseErrorException responseErrorException = (ResponseErrorException) rootCause;
                    int statusCode = responseErrorException.getStatusCode();
                    shouldRetry = (statusCode >= 500 && statusCode < 600)
                            || (rootCause instanceof NetworkErrorException);
                    details = MessageFormat.format(" (Status Code: {0})", statusCode);
                }
                LogUtil.printAndLogError(e,
                        MessageFormat.format("TestOps: Error uploading file \"{0}\"{1}",
                                file.getAbsolutePath(), details));
                // Every failure is logged before this check, so retried and final failures both
                // show up in the output.
                if (shouldRetry) {
                    // Need to retry: Return 'false'
                    return false;
                }
            }
            // Don't need to retry: Return 'true' to break the retry execution
            return true;
        });
        // If every allowed attempt failed, lastError holds the last AnalyticsApiException; the
        // cast holds because only AnalyticsApiException values are stored in it.
        if (retryController.getLastError() != null) {
            throw (AnalyticsApiException) retryController.getLastError();
        }
    }

    /**
     * Posts the list of file descriptions as one JSON array for the given project and batch, and
     * returns the executions the server builds from them. Errors are logged and then wrapped.
     */
    @Override
    public List<AnalyticsExecution> uploadMultipleFileInfo(Long projectId, Long batchId,
            List<AnalyticsFileInfo> fileInfoList, TestOpsRequestOptions options) throws AnalyticsApiException {
        AuthenticationToken token = options.getSession()
                .getToken();
        String serverUrl = options.getServerUrl();
        try {
            URI baseUri = new URI(serverUrl);

            URI uri = new URIBuilder().setScheme(baseUri.getScheme())
                    .setHost(baseUri.getHost())
                    .setPort(baseUri.getPort())
                    .setPath("/api/v1/katalon/test-reports/multiple")
                    .setParameter("projectId", String.valueOf(projectId))
                    .setParameter("batch", String.valueOf(batchId))
                    .build();

            HttpResponse response = sendPostRequest(uri, token, asBodyEntity(fileInfoList));

            return response.<List<AnalyticsExecution>> json(new TypeReference<ArrayList<AnalyticsExecution>>() {});
        } catch (Exception e) {
            LogUtil.logError(e);
            throw AnalyticsApiException.wrap(e);
        }
    }

    /**
     * Fetches one page of a project's executions, 30 rows sorted by order descending, with page
     * counted from 0. It declares throws Exception and does no wrapping, leaving that to its
     * caller.
     */
    private AnalyticsExecutionPage getExecutionPage(Long projectId, Integer page, TestOpsRequestOptions options)
            throws Exception {
        String query = JsonBuilder.object()
                .property("type", "Execution")
                .array("conditions", ArrayBuilder -> ArrayBuilder
                        .push(JsonBuilder.object()
                                .property("key", "Project.id")
                                .property("operator", "=")
                                .property("value", String.valueOf(projectId))
                                .build()))
                .object("pagination", ObjectBuilder -> ObjectBuilder.property("page", page)
                        .property("size", Integer.valueOf(SIZE_OF_EACH_PAGE))
                        .array("sorts", "order,desc"))
                .toJson();

        AuthenticationToken token = options.getSession()
                .getToken();
        String serverUrl = options.getServerUrl();

        URI baseUri = new URI(serverUrl);

        URI uri = new URIBuilder().setScheme(baseUri.getScheme())
                .setHost(baseUri.getHost())
                .setPort(baseUri.getPort())
                .setPath("/api/v1/search")
                .setParameter("q", query)
                .build();

        HttpResponse response = sendGetRequest(uri, token);

        // Parsed with the shared mapper so executionStage values use the custom deserializer.
        return response.json(AnalyticsExecutionPage.class, mapper);
    }

    /**
     * Fetches one page of a project's releases, 30 rows, sorted first by closed ascending and then
     * by name. Failures are already wrapped here, so callers that wrap again receive an
     * AnalyticsApiException built from another one.
     */
    private AnalyticsReleasePage getReleasePage(Long projectId, Integer page, boolean activeOnly,
            TestOpsRequestOptions options) throws Exception {
        try {
            String query = JsonBuilder.object()
                    .property("type", "Release")
                    .array("groupBys")
                    .array("conditions", ArrayBuilder -> {
                        ArrayBuilder
                                .push(JsonBuilder.object()
                                        .property("key", "Project.id")
                                        .property("operator", "=")
                                        .property("value", String.valueOf(projectId))
                                        .build());
                        // With activeOnly the extra condition keeps only releases whose closed
                        // field equals the text "false"; without it, both open and closed releases
                        // come back.
                        if (activeOnly) {
                            ArrayBuilder.push(JsonBuilder.object()
                                    .property("key", "closed")
                                    .property("operator", "=")
                                    .property("value", "false")
                                    .build());
                        }
                    })
                    .array("functions")
                    .object("pagination", ObjectBuilder -> ObjectBuilder.property("page", page)
                            .property("size", Integer.valueOf(SIZE_OF_EACH_PAGE))
                            .array("sorts", "closed,asc", "name,asc"))
                    .toJson();

            AuthenticationToken token = options.getSession()
                    .getToken();
            String serverUrl = options.getServerUrl();
            URI baseUri = new URI(serverUrl);
            URI uri = new URIBuilder().setScheme(baseUri.getScheme())
                    .setHost(baseUri.getHost())
                    .setPort(baseUri.getPort())
                    .setPath("/api/v1/search")
                    .setParameter("q", query)
                    .build();

            HttpResponse response = sendGetRequest(uri, token);

            return response.json(AnalyticsReleasePage.class);
        } catch (Exception e) {
            throw AnalyticsApiException.wrap(e);
        }
    }

    /**
     * Always throws, so a caller that reaches it never gets a response back; the message is the
     * text picked by extractErrorMessage and the status code is kept on the exception.
     */
    private void handleError(int statusCode, String responseBody) throws InvalidRequestException {
        throw new InvalidRequestException(extractErrorMessage(responseBody), statusCode);
    }

    /**
     * Same pattern as handleError for 5xx replies, producing a ServerErrorException instead.
     */
    private void handleServerError(int statusCode, String responseBody) throws ServerErrorException {
        throw new ServerErrorException(extractErrorMessage(responseBody), statusCode);
    }

    /**
     * Sends a GET with the authentication proxy settings, which are read again on every call so
     * later preference changes take effect. A bearer header is added only when a token exists.
     * Replies from 400 to 499 throw InvalidRequestException and from 500 to 599 throw
     * ServerErrorException; for example, a 404 with body {"message":"Not found"} throws
     * InvalidRequestException("Not found", 404). Every other status, including redirects, is
     * returned to the caller.
     */
    private HttpResponse sendGetRequest(URI uri, AuthenticationToken token) throws HttpException {
        ProxyConfig proxyConfig = networkPreferences.getProxyConfig(ProxyType.AUTHENTICATION);
        HttpOptions.Builder httpOptionsBuilder = new HttpOptions.Builder().headers(new HashMap<>())
                .proxy(proxyConfig);

        if (Objects.nonNull(token)) {
            Authentication authentication = new BearerAuthentication(token.getAccessToken());
            httpOptionsBuilder.authentication(authentication);
        }

        HttpResponse response = httpClient.get(uri, httpOptionsBuilder.build());

        int statusCode = response.getStatusCode();

        if (statusCode >= 400 && statusCode < 500) {
            handleError(statusCode, response.getBody());
        } else if (statusCode >= 500 && statusCode < 600) {
            handleServerError(statusCode, response.getBody());
        }

        return response;
    }

    /**
     * POST counterpart of sendGetRequest, with the same proxy, optional bearer header and 4xx/5xx
     * mapping; the entity is passed to the client as built by the caller.
     */
    private HttpResponse sendPostRequest(URI uri, AuthenticationToken token, HttpEntity entity)
            throws HttpException {
        ProxyConfig proxyConfig = networkPreferences.getProxyConfig(ProxyType.AUTHENTICATION);
        HttpOptions.Builder httpOptionsBuilder = new HttpOptions.Builder().headers(new HashMap<>())
                .proxy(proxyConfig);

        if (Objects.nonNull(token)) {
            Authentication authentication = new BearerAuthentication(token.getAccessToken());
            httpOptionsBuilder.authentication(authentication);
        }

        HttpOptions httpOptions = httpOptionsBuilder.build();

        // The caller chooses the entity type: Gson bytes from asBodyEntity, a StringEntity, or a
        // multipart form.
        HttpResponse response = httpClient.post(uri, entity, httpOptions);

        int statusCode = response.getStatusCode();

        if (statusCode >= 400 && statusCode < 500) {
            handleError(statusCode, response.getBody());
        } else if (statusCode >= 500 && statusCode < 600) {
            handleServerError(statusCode, response.getBody());
        }

        return response;
    }

    /**
     * PUT counterpart used by uploadFile, with the same status mapping. Because that path can pass
     * a null token, the null check below decides whether the request carries any credentials.
     */
    private HttpResponse sendPutRequest(URI uri, AuthenticationToken token, HttpEntity entity)
            throws HttpException {
        ProxyConfig proxyConfig = networkPreferences.getProxyConfig(ProxyType.AUTHENTICATION);
        HttpOptions.Builder httpOptionsBuilder = new HttpOptions.Builder().headers(new HashMap<>())
                .proxy(proxyConfig);

        if (Objects.nonNull(token)) {
            Authentication authentication = new BearerAuthentication(token.getAccessToken());
            httpOptionsBuilder.authentication(authentication);
        }

        HttpOptions httpOptions = httpOptionsBuilder.build();

        HttpResponse response = httpClient.put(uri, entity, httpOptions);

        int statusCode = response.getStatusCode();

        if (statusCode >= 400 && statusCode < 500) {
            handleError(statusCode, response.getBody());
        } else if (statusCode >= 500 && statusCode < 600) {
            handleServerError(statusCode, response.getBody());
        }

        return response;
    }
}
