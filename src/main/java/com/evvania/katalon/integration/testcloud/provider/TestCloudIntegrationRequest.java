/*
 * Sends JSON requests to the cloud test service's REST endpoints through Apache HttpClient and
 * turns the responses into model objects with Gson. Every call goes through the private
 * executeRequest. It builds a proxy-aware client for the request's URL, sets fixed tenant, channel
 * and JSON headers, and runs the call. It then either returns the body text or throws
 * TestCloudAPIException on a non-success status. The generic overloads add Gson decoding on top of
 * it, and the executeRequestFromTestCloudServer pair also adds a bearer token, by default the one
 * held by the TestCloudConfigurationProvider singleton. The public endpoint methods build a URI
 * from the provider's path, pick one of these helpers and wrap any failure.
 */
package com.evvania.katalon.integration.testcloud.provider;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evvania.katalon.api.provider.TestCloudProvider;
import com.evvania.katalon.core.json.adapters.LocalDateTimeAdapter;
import com.evvania.katalon.core.network.HttpClientProxyBuilder;
import com.evvania.katalon.core.util.internal.JsonUtil;
import com.evvania.katalon.execution.preferences.ProxyPreferences;
import com.evvania.katalon.integration.testcloud.constant.TestCloudStringConstants;
import com.evvania.katalon.integration.testcloud.exception.TestCloudAPIException;
import com.evvania.katalon.integration.testcloud.model.APITestCloudAuthenticationInfo;
import com.evvania.katalon.integration.testcloud.model.APITestCloudConfiguration;
import com.evvania.katalon.integration.testcloud.model.APITestCloudEnvironment;
import com.evvania.katalon.integration.testcloud.model.APITestCloudMobileDevice;
import com.evvania.katalon.integration.testcloud.model.APITestCloudOrganizationUsage;
import com.evvania.katalon.integration.testcloud.model.APITestCloudTunnel;
import com.evvania.katalon.logging.LogUtil;
import com.evvania.katalon.testcloud.core.model.TestCloudApplication;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.Charsets;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class TestCloudIntegrationRequest {

    /**
     * Returns the raw body of a 200, 201 or 204 response, or the empty string when the response
     * has no entity. A 5xx status throws with the formatted URI, status and body and is not logged
     * here. Any other failing status is logged unless isSilent is set, and the exception it throws
     * carries only the body. A new client is built for each call and closed in the finally block,
     * so nothing is pooled between requests.
     */
    private static String executeRequest(final HttpUriRequest httpRequest, final boolean isSilent) throws Exception {
        // Proxy settings are chosen for this request's own URL, so any per-host proxy handling in
        // the builder applies to each endpoint separately.
        HttpClientProxyBuilder httpClientProxyBuilder = HttpClientProxyBuilder.create(ProxyPreferences.getAuthProxyInformation(), httpRequest.getURI().toURL().toString());
        // Header
        addHeaderToAPI(httpRequest);
        HttpClient httpClient = httpClientProxyBuilder.getClientBuilder().build();
        try {
            // Response
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            int statusCode = httpResponse.getStatusLine().getStatusCode();

            HttpEntity entity = httpResponse.getEntity();
            String responseString = "";
            if (entity != null) {
                // UTF-8 is only the fallback charset, used when the response does not declare one.
                responseString = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
            }


            // Handle status codes other than 200, 201 and 204
            if (statusCode != 200 && statusCode != 201 && statusCode != 204) {
                if (500 <= statusCode && statusCode <= 599) { // Server error
                    throw new TestCloudAPIException(MessageFormat.format(TestCloudStringConstants.MSG_API_COMMON_ERROR, httpRequest.getURI().toString(), statusCode,
                            responseString));
                } else {
                    if (!isSilent) {
                        LogUtil.logError(MessageFormat.format(TestCloudStringConstants.MSG_API_COMMON_ERROR, httpRequest.getURI().toString(), statusCode,
                                responseString));
                    }
                    throw new TestCloudAPIException(responseString);
                }
            }
            return responseString;
        } finally {
            HttpClientUtils.closeQuietly(httpClient);
        }
    }

    /**
     * Sets the same tenant, channel, Accept and Content-type headers on every request, GETs
     * included, and returns the same request object.
     */
    private static HttpUriRequest addHeaderToAPI(HttpUriRequest httpRequest) {
        httpRequest.setHeader("TC-Tenant", "Katalon");
        httpRequest.setHeader("TC-Channel", "KatalonStudio");
        httpRequest.setHeader("Accept", "application/json");
        httpRequest.setHeader("Content-type", "application/json");
        return httpRequest;
    }


    /**
     * Decodes with a plain Gson that has no custom adapters, so types needing one are decoded
     * elsewhere (see getApplications). An empty body, as from a 204, decodes to null instead of
     * failing.
     */
    protected static <T> T executeRequest(final HttpUriRequest httpRequest, final boolean isSilent,
                                          final Class<T> returnType) throws Exception {
        String responseString = executeRequest(httpRequest, isSilent);
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(responseString, returnType);
    }

    /**
     * Same as above with isSilent false, so client-side error statuses are logged before the
     * exception is thrown.
     */
    protected static <T> T executeRequest(final HttpUriRequest httpRequest, final Class<T> returnType)
            throws Exception {
        String responseString = executeRequest(httpRequest, false);
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(responseString, returnType);
    }


    /**
     * TypeToken variant for generic targets such as lists, whose full parameterized type a Class
     * cannot carry; getType() hands it to Gson.
     */
    protected static <T> T executeRequest(final HttpUriRequest httpRequest, final boolean isSilent,
                                          final TypeToken<T> typeToken) throws Exception {
        String responseString = executeRequest(httpRequest, isSilent);
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(responseString, typeToken.getType());
    }

    protected static <T> T executeRequest(final HttpUriRequest httpRequest, final TypeToken<T> typeToken)
            throws Exception {
        String responseString = executeRequest(httpRequest, false);
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(responseString, typeToken.getType());
    }

    /**
     * Uses whatever token the configuration provider currently holds.
     */
    protected static <T> T executeRequestFromTestCloudServer(final HttpUriRequest httpRequest,
                                                             final Class<T> returnType) throws Exception {
        String token = TestCloudConfigurationProvider.getInstance().getToken();
        return executeRequestFromTestCloudServer(httpRequest, returnType, token);
    }

    protected static <T> T executeRequestFromTestCloudServer(final HttpUriRequest httpRequest,
                                                             final Class<T> returnType, String token) throws Exception {
        // setHeader overwrites any Authorization header already on the request, so the token
        // passed here is the one sent.
        httpRequest.setHeader("Authorization", new StringBuilder("Bearer ").append(token).toString());
        String responseString = executeRequest(httpRequest, false);
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(responseString, returnType);
    }


    /**
     * The provider's string is parsed and rebuilt through URIBuilder so toASCIIString yields a
     * percent-encoded, ASCII-only URL. A malformed string throws URISyntaxException, which is
     * wrapped like any other failure.
     */
    public static APITestCloudEnvironment[] getEnvironments() throws TestCloudAPIException {
        try {
            URI uri = new URI(TestCloudAPIProvider.getTestCloudEnvironments());
            URIBuilder uriBuilder = new URIBuilder(uri);
            HttpGet httpGet = new HttpGet(uriBuilder.build().toASCIIString());
            return executeRequestFromTestCloudServer(httpGet, APITestCloudEnvironment[].class);
        } catch (Exception exception) {
            // Every failure, including the TestCloudAPIException raised for a bad status, passes
            // through wrap, so callers only ever see TestCloudAPIException.
            throw TestCloudAPIException.wrap(exception);
        }
    }

    public static APITestCloudMobileDevice[] getMobileDevices() throws TestCloudAPIException {
        try {
            URI uri = new URI(TestCloudAPIProvider.getTestCloudMobileDevices());
            URIBuilder uriBuilder = new URIBuilder(uri);
            HttpGet httpGet = new HttpGet(uriBuilder.build().toASCIIString());
            return executeRequestFromTestCloudServer(httpGet, APITestCloudMobileDevice[].class);
        } catch (Exception exception) {
            throw TestCloudAPIException.wrap(exception);
        }
    }

    public static APITestCloudConfiguration[] getConfigurations() throws TestCloudAPIException {
        try {
            URI uri = new URI(TestCloudAPIProvider.getTestCloudConfigurations());
            URIBuilder uriBuilder = new URIBuilder(uri);
            HttpGet httpGet = new HttpGet(uriBuilder.build().toASCIIString());
            return executeRequestFromTestCloudServer(httpGet, APITestCloudConfiguration[].class);
        } catch (Exception exception) {
            throw TestCloudAPIException.wrap(exception);
        }
    }

    /**
     * Takes the token from the caller instead of the provider. It sets the header itself and then
     * calls the untokened executeRequest, which keeps that header, so the result matches
     * executeRequestFromTestCloudServer given the same token.
     */
    public static APITestCloudConfiguration[] getConfigurations(String token) throws TestCloudAPIException {
        try {
            URI uri = new URI(TestCloudAPIProvider.getTestCloudConfigurations());
            URIBuilder uriBuilder = new URIBuilder(uri);
            HttpGet httpGet = new HttpGet(uriBuilder.build().toASCIIString());
            httpGet.setHeader("Authorization", new StringBuilder("Bearer ").append(token).toString());
            return executeRequest(httpGet, APITestCloudConfiguration[].class);
        } catch (Exception exception) {
            throw TestCloudAPIException.wrap(exception);
        }
    }

    /**
     * Posts the credentials as a JSON object with email and password keys and decodes the reply
     * into the authentication info; no bearer header is sent.
     */
    public static APITestCloudAuthenticationInfo requestToken(String email, String pw) throws TestCloudAPIException {
        try {
            URI uri = new URI(TestCloudAPIProvider.getToken());
            URIBuilder uriBuilder = new URIBuilder(uri);
            HttpPost httpPost = new HttpPost(uriBuilder.build().toASCIIString());
            Map<String, Object> nameValuePairs = new HashMap<>();
            nameValuePairs.put("email", email);
            nameValuePairs.put("password", pw);
            HttpEntity entity = new StringEntity(JsonUtil.toJson(nameValuePairs).toString(), Charsets.UTF_8);
            httpPost.setEntity(entity);
            return executeRequest(httpPost, APITestCloudAuthenticationInfo.class);
        } catch (Exception exception) {
            throw TestCloudAPIException.wrap(exception);
        }
    }

    /**
     * URIBuilder encodes username and organizationId as query parameters. A null organizationId
     * fails at toString and is wrapped like any other error.
     */
    public static APITestCloudTunnel[] getTunnels(String username, Long organizationId) throws TestCloudAPIException {
        try {
            URI uri = new URI(TestCloudAPIProvider.getTestCloudTunnels());
            URIBuilder uriBuilder = new URIBuilder(uri);
            uriBuilder.addParameter("username", username);
            uriBuilder.addParameter("organizationId", organizationId.toString());
            HttpGet httpGet = new HttpGet(uriBuilder.build().toASCIIString());
            return executeRequestFromTestCloudServer(httpGet, APITestCloudTunnel[].class);
        } catch (Exception exception) {
            throw TestCloudAPIException.wrap(exception);
        }
    }

    /**
     * The apps uploaded to the cloud device service, at the newer API's path (TestCloudProvider); their times are
     * read through LocalDateTimeAdapter.
     */
    public static TestCloudApplication[] getApplications() throws TestCloudAPIException {
        try {
            HttpGet httpGet = new HttpGet(new URIBuilder(new TestCloudProvider().getGetTestCloudAppsApiUri()).build()
                    .toASCIIString());
            // The bearer header is set by hand because the token helpers would decode with their
            // own plain Gson.
            httpGet.setHeader("Authorization",
                    new StringBuilder("Bearer ").append(TestCloudConfigurationProvider.getInstance().getToken())
                            .toString());
            // A dedicated Gson carrying the LocalDateTime adapter is built here. For that reason
            // the raw body from the string-returning executeRequest is decoded directly instead of
            // going through the typed overloads.
            Gson gson = new GsonBuilder().registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter())
                    .create();
            return gson.fromJson(executeRequest(httpGet, false), TestCloudApplication[].class);
        } catch (Exception exception) {
            throw TestCloudAPIException.wrap(exception);
        }
    }

    public static APITestCloudOrganizationUsage getTestCloudOrganizationUsage(String username, String pwd, String orgId) throws TestCloudAPIException {
        try {
            URI uri = new URI(TestCloudAPIProvider.getTestCloudOrganizationUsage(orgId));
            URIBuilder uriBuilder = new URIBuilder(uri);
            HttpGet httpGet = new HttpGet(uriBuilder.build().toASCIIString());
            // Gets a fresh token for the given credentials through the provider's static getToken
            // instead of using the stored one, then sends it through the explicit-token overload.
            String token = TestCloudConfigurationProvider.getToken(username, pwd);
            return executeRequestFromTestCloudServer(httpGet, APITestCloudOrganizationUsage.class, token);
        } catch (Exception exception) {
            throw TestCloudAPIException.wrap(exception);
        }
    }
}
