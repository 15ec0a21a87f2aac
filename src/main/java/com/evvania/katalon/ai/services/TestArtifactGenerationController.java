/*
 * Talks to the platform's test-generation REST endpoints: submitTask posts the OpenAPI document
 * inline with the selected endpoints and test object maps, while getTask and getEndpoint read a
 * task or one of its endpoints. Every call goes through send. send builds the URL from the
 * discovered platform server, attaches the signed-in user's bearer token and the authentication
 * proxy, and maps the JSON reply to the requested type. Failures inside send reach the caller as a
 * TestArtifactGenerationException.
 */
package com.evvania.katalon.ai.services;

import com.evvania.katalon.ai.core.model.ApiEndpoint;
import com.evvania.katalon.ai.core.model.TestArtifactGenerationEndpoint;
import com.evvania.katalon.ai.core.model.TestArtifactGenerationTask;
import com.evvania.katalon.ai.core.model.TestArtifactGenerationTestObjectMap;
import com.evvania.katalon.ai.core.model.exception.TestArtifactGenerationException;
import com.evvania.katalon.ai.core.services.ITestArtifactGenerationController;
import com.evvania.katalon.discovery.core.model.ServerType;
import com.evvania.katalon.discovery.core.services.IDiscoveryService;
import com.evvania.katalon.network.core.model.Authentication;
import com.evvania.katalon.network.core.model.HttpOptions;
import com.evvania.katalon.network.core.model.HttpResponse;
import com.evvania.katalon.network.core.model.config.ProxyType;
import com.evvania.katalon.network.core.services.IHttpClient;
import com.evvania.katalon.network.core.services.INetworkPreferences;
import com.evvania.katalon.session.core.model.AuthenticationToken;
import com.evvania.katalon.session.core.services.ISessionService;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The platform's test generation tasks, reached with the signed-in user's token: a task is submitted with the
 * OpenAPI specification and the chosen endpoints, then read until each endpoint has its generated test cases.
 */
public class TestArtifactGenerationController implements ITestArtifactGenerationController {

    private static final String TASKS_PATH = "/v1/api-test-artifact/test-generation-tasks";

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Inject
    private IHttpClient httpClient;

    @Inject
    private IDiscoveryService discoveryService;

    @Inject
    private ISessionService sessionService;

    @Inject
    private INetworkPreferences networkPreferences;

    @Override
    public TestArtifactGenerationTask submitTask(String payload, List<ApiEndpoint> endpoints,
            List<TestArtifactGenerationTestObjectMap> testObjectMaps) throws TestArtifactGenerationException {
        // Map.of accepts no null values, so the payload, the endpoints and the test object maps
        // must all be non-null.
        return send(TASKS_PATH, Map.of("openApiPayload", Map.of("inlineContent", payload), "selectedApiEndpoints",
                endpoints, "testObjectMaps", testObjectMaps), TestArtifactGenerationTask.class);
    }

    @Override
    public TestArtifactGenerationTask getTask(String taskId) throws TestArtifactGenerationException {
        // A null body makes send issue a GET.
        return send(TASKS_PATH + "/" + taskId, null, TestArtifactGenerationTask.class);
    }

    @Override
    public TestArtifactGenerationEndpoint getEndpoint(String taskId, String endpointId)
            throws TestArtifactGenerationException {
        return send(TASKS_PATH + "/" + taskId + "/endpoints/" + endpointId, null,
                TestArtifactGenerationEndpoint.class);
    }

    /**
     * Posts the body (JSON) or, without one, gets the path of the platform server; a failure carries the server's
     * message.
     */
    private <T> T send(String path, Object body, Class<T> type) throws TestArtifactGenerationException {
        try {
            // Trims a trailing slash from the server URL so that joining it with the path's
            // leading slash leaves a single slash.
            URI uri = new URI(StringUtils.removeEnd(discoveryService.getServerUrl(ServerType.PLATFORM), "/") + path);
            AuthenticationToken token = sessionService.getKatOneToken();
            // Checked before any request, so a signed-out user gets a readable message and no call
            // is made.
            if (token == null) {
                throw new TestArtifactGenerationException("Sign in to generate tests with AI");
            }
            HttpOptions options = new HttpOptions.Builder()
                    .authentication(Authentication.BearerAuthentication(token.getAccessToken()))
                    .proxy(networkPreferences.getProxyConfig(ProxyType.AUTHENTICATION))
                    .build();
            HttpResponse response = body == null ? httpClient.get(uri, options)
                    : httpClient.jsonPost(uri, objectMapper.writeValueAsString(body), options);
            // Integer division keeps only the status class: 201 / 100 = 2 passes, and 404 / 100 =
            // 4 fails.
            if (response.getStatusCode() / 100 != 2) {
                // The error body is parsed only when it starts with "{"; the server's message
                // field is preferred, and otherwise the message is the status and raw body, such
                // as "500 Internal error".
                Map<?, ?> error = StringUtils.startsWith(response.getBody(), "{") ? response.json(Map.class) : Map.of();
                throw new TestArtifactGenerationException(String.valueOf(error.get("message") != null
                        ? error.get("message") : response.getStatusCode() + " " + response.getBody()));
            }
            return response.json(type);
        } catch (TestArtifactGenerationException e) {
            // Rethrown as is, so the specific messages above are not wrapped again by the generic
            // catch below.
            throw e;
        } catch (Exception e) {
            // Any other error, such as a bad URI, a network failure or a JSON failure, is wrapped
            // with its message and cause.
            throw new TestArtifactGenerationException(e.getMessage(), e);
        }
    }
}
