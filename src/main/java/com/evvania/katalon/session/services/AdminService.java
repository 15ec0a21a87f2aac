/*
 * Talks to the admin server through the injected HTTP client and applies the AUTHENTICATION proxy
 * setting to every request. Most calls find the server through discovery, using the ADMIN address
 * or else the discovery server. They join a path with buildUri, send through send, check the
 * status with ok and map the JSON body; calls given a server address use it instead. Transport
 * failures become NetworkErrorException and unreadable bodies MalformedContentException.
 * getErrorMessage turns a refused reply into the server's own message.
 */
package com.evvania.katalon.session.services;

import com.evvania.katalon.discovery.core.model.ServerType;
import com.evvania.katalon.discovery.core.services.IDiscoveryManager;
import com.evvania.katalon.network.core.model.Authentication;
import com.evvania.katalon.network.core.model.BasicAuthentication;
import com.evvania.katalon.network.core.model.BearerAuthentication;
import com.evvania.katalon.network.core.model.HttpOptions;
import com.evvania.katalon.network.core.model.HttpResponse;
import com.evvania.katalon.network.core.model.config.ProxyType;
import com.evvania.katalon.network.core.model.exception.HttpException;
import com.evvania.katalon.network.core.model.exception.MalformedContentException;
import com.evvania.katalon.network.core.model.exception.NetworkErrorException;
import com.evvania.katalon.network.core.model.exception.UrlInvalidException;
import com.evvania.katalon.network.core.services.IHttpClient;
import com.evvania.katalon.network.core.services.INetworkPreferences;
import com.evvania.katalon.session.core.model.ActivationRequest;
import com.evvania.katalon.session.core.model.AuthenticationToken;
import com.evvania.katalon.session.core.model.LicenseResource;
import com.evvania.katalon.session.core.model.Organization;
import com.evvania.katalon.session.core.model.UserInfo;
import com.evvania.katalon.session.core.model.exception.AuthenticationException;
import com.evvania.katalon.session.core.model.exception.LicenseException;
import com.evvania.katalon.session.core.services.IAdminService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * The admin server over HTTP. Admin tokens come from its OAuth token endpoint (password grant, with an API key or
 * "access_token_" + a katOne token as the password); user information, API keys and licences from its REST API.
 */
@Creatable
@Singleton
public class AdminService implements IAdminService {

    /**
     * Sent with the secret below as HTTP Basic credentials on every token request in requestToken.
     */
    private static final String OAUTH2_CLIENT_ID = "your-client-id";

    private static final String OAUTH2_CLIENT_SECRET = "your-client-secret";

    /**
     * A katOne access token "abc" is sent as the password "access_token_abc", with an empty
     * username.
     */
    private static final String KATONE_TOKEN_PASSWORD_PREFIX = "access_token_";

    private static final String TOKEN_PATH = "/oauth/token";

    private static final String INFO_PATH = "/info";

    private static final String USERS_ME_PATH = "/api/v1/users/me";

    private static final String API_KEYS_PATH = "/api/v1/api-keys";

    private static final String LICENSE_ACTIVATE_PATH = "/api/v1/licenses/activate";

    private static final String LICENSE_RELEASE_PATH = "/api/v1/licenses/release";

    private static final String LICENSE_EXPIRATION_PATH = "/api/v1/licenses/expiration";

    /**
     * Used only to serialize ActivationRequest bodies in post; replies are parsed through
     * HttpResponse.json.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Filled by injection, so an instance made with new has a null client and fails on the first
     * request.
     */
    @Inject
    private IHttpClient httpClient;

    @Inject
    private IDiscoveryManager discoveryManager;

    /**
     * Supplies the proxy configuration that options attaches to each request.
     */
    @Inject
    private INetworkPreferences networkPreferences;

    @Override
    public AuthenticationToken getAdminToken(String apiKey) throws NetworkErrorException, MalformedContentException,
            UrlInvalidException, AuthenticationException, URISyntaxException {
        // An API key is a password grant with an empty username, so the token endpoint tells it
        // apart by the password alone.
        return requestToken(getAdminServerUrl(), "", apiKey);
    }

    @Override
    public AuthenticationToken getAdminToken(String username, String password) throws NetworkErrorException,
            MalformedContentException, UrlInvalidException, AuthenticationException, URISyntaxException {
        return requestToken(getAdminServerUrl(), username, password);
    }

    @Override
    public AuthenticationToken getAdminToken(String serverUrl, String username, String password)
            throws NetworkErrorException, MalformedContentException, UrlInvalidException, AuthenticationException,
            URISyntaxException {
        // Skips discovery; the caller's address is used as given, apart from trimming one trailing
        // slash.
        return requestToken(serverUrl, username, password);
    }

    @Override
    public AuthenticationToken getAdminToken(AuthenticationToken katOneToken) throws NetworkErrorException,
            MalformedContentException, UrlInvalidException, AuthenticationException, URISyntaxException {
        // Checked before the prefix is added. Otherwise a missing token would become the non-blank
        // password "access_token_" and pass requestToken's own blank check.
        if (katOneToken == null || StringUtils.isBlank(katOneToken.getAccessToken())) {
            throw new AuthenticationException("No katOne token to exchange for an admin token");
        }
        return requestToken(getAdminServerUrl(), "", KATONE_TOKEN_PASSWORD_PREFIX + katOneToken.getAccessToken());
    }

    @Override
    public UserInfo getUserInfo(AuthenticationToken adminToken)
            throws HttpException, URISyntaxException, AuthenticationException {
        URI uri = buildUri(getAdminServerUrl(), USERS_ME_PATH);
        // bearer turns a null token into no authentication, so the request is still sent, just
        // unauthenticated.
        HttpResponse response = send(() -> httpClient.get(uri, options(bearer(adminToken))));
        // Checked before ok, which would otherwise report a rejected token as a plain
        // NetworkErrorException.
        if (response.getStatusCode() == 401) {
            throw new AuthenticationException(getErrorMessage(response));
        }
        return ok(response).json(UserInfo.class);
    }

    @Override
    public UserInfo getUserInfo(String serverUrl, AuthenticationToken adminToken)
            throws NetworkErrorException, MalformedContentException, UrlInvalidException, URISyntaxException {
        URI uri = buildUri(serverUrl, USERS_ME_PATH);
        // No 401 check here, so an expired token reaches the caller as NetworkErrorException.
        return ok(send(() -> httpClient.get(uri, options(bearer(adminToken)))))
                .json(UserInfo.class);
    }

    @Override
    public List<Organization> getOrganizations(String serverUrl, AuthenticationToken adminToken)
            throws HttpException {
        try {
            // This overload never returns null for the user information itself, since ok throws
            // first; the list inside may still be null if the reply lacks it.
            return getUserInfo(serverUrl, adminToken).getOrganizations();
        } catch (URISyntaxException e) {
            // Reported as UrlInvalidException, an HttpException, so the method only declares
            // HttpException.
            throw new UrlInvalidException(e.getMessage());
        }
    }

    /**
     * The first of the user's API keys, null when the user has none.
     */
    @Override
    public String fetchApiKey(AuthenticationToken adminToken) throws HttpException, URISyntaxException {
        URI uri = buildUri(getAdminServerUrl(), API_KEYS_PATH);
        JsonNode keys = ok(send(() -> httpClient.get(uri, options(bearer(adminToken)))))
                .json(JsonNode.class);
        // A reply that is not an array, or is empty, gives null. A first element without "key", or
        // with a null key, also gives null through asText(null). For example,
        // [{"key":"k1"},{"key":"k2"}] gives "k1".
        return keys.isArray() && keys.size() > 0 ? keys.get(0).path("key").asText(null) : null;
    }

    @Override
    public boolean testAdminConnection() throws HttpException, URISyntaxException {
        URI uri = buildUri(getAdminServerUrl(), INFO_PATH);
        // Parsing the body means a 2xx reply that is not JSON still fails with
        // MalformedContentException. The method returns true or throws; it never returns false.
        ok(send(() -> httpClient.get(uri, options(null)))).json(JsonNode.class);
        return true;
    }

    @Override
    public LicenseResource activate(ActivationRequest request) throws LicenseException {
        try {
            HttpResponse response = post(LICENSE_ACTIVATE_PATH, request);
            // A non-2xx status becomes LicenseException with the server's message. For example, a
            // 403 with {"message":"No seats"} gives "No seats".
            if (response.getStatusCode() / 100 != 2) {
                throw new LicenseException(getErrorMessage(response));
            }
            return response.json(LicenseResource.class);
        } catch (HttpException | URISyntaxException | JsonProcessingException e) {
            throw new LicenseException(e.getMessage(), e);
        }
    }

    @Override
    public void releaseLicense(ActivationRequest request) throws NetworkErrorException, UrlInvalidException {
        try {
            ok(post(LICENSE_RELEASE_PATH, request));
        } catch (NetworkErrorException | UrlInvalidException e) {
            throw e;
        } catch (HttpException | URISyntaxException | JsonProcessingException e) {
            throw new NetworkErrorException(e);
        }
    }

    @Override
    public Date getExpirationOnline(AuthenticationToken adminToken, Long organizationId, String feature)
            throws URISyntaxException, NetworkErrorException, MalformedContentException {
        URIBuilder builder = new URIBuilder(StringUtils.removeEnd(getAdminServerUrl(), "/") + LICENSE_EXPIRATION_PATH)
                .addParameter("organizationId", String.valueOf(organizationId));
        if (feature != null) {
            builder.addParameter("feature", feature);
        }
        URI uri = builder.build();
        JsonNode expiration = ok(send(() -> httpClient.get(uri, options(bearer(adminToken)))))
                .json(JsonNode.class);
        // expirationDate is read as seconds since the epoch and multiplied by 1000 for Date's
        // milliseconds, so 86400 becomes 86,400,000 ms. A missing or null field gives null.
        return expiration.hasNonNull("expirationDate") ? new Date(expiration.get("expirationDate").asLong() * 1000)
                : null;
    }

    /**
     * Performs an OAuth password grant and returns the access and refresh tokens from the reply.
     */
    private AuthenticationToken requestToken(String serverUrl, String username, String password)
            throws NetworkErrorException, MalformedContentException, UrlInvalidException, AuthenticationException,
            URISyntaxException {
        // Rejects a missing API key or password before any network call, so a blank credential
        // never reaches the server.
        if (StringUtils.isBlank(password)) {
            throw new AuthenticationException("No password or API key to sign in with");
        }
        URI uri = buildUri(serverUrl, TOKEN_PATH);
        // A LinkedHashMap keeps the form fields in insertion order in the posted body.
        Map<String, String> form = new LinkedHashMap<>();
        // A null username becomes "", which is what the API-key and katOne forms rely on.
        form.put("username", StringUtils.defaultString(username));
        form.put("password", password);
        form.put("grant_type", "password");
        HttpResponse response = send(() -> httpClient.formPost(uri, form,
                options(new BasicAuthentication(OAUTH2_CLIENT_ID, OAUTH2_CLIENT_SECRET))));
        // Refused grants arrive as 400 or 401 and become AuthenticationException with the server's
        // reason. Other non-2xx replies fall to ok and become NetworkErrorException.
        if (response.getStatusCode() == 400 || response.getStatusCode() == 401) {
            throw new AuthenticationException(getErrorMessage(response));
        }
        JsonNode token = ok(response).json(JsonNode.class);
        // A reply without a field gives null for that token instead of the text "null".
        return new AuthenticationToken(token.path("access_token").asText(null), token.path("refresh_token").asText(null));
    }

    private HttpResponse post(String path, ActivationRequest request)
            throws HttpException, URISyntaxException, JsonProcessingException {
        URI uri = buildUri(getAdminServerUrl(), path);
        String body = objectMapper.writeValueAsString(request);
        // Uses the admin token carried inside the request as the bearer, not a token held by this
        // service.
        return send(() -> httpClient.jsonPost(uri, body, options(bearer(request.getAdminToken()))));
    }

    private String getAdminServerUrl() {
        // A blank or missing ADMIN address falls back to the discovery server's address; if both
        // are blank, buildUri rejects the result.
        return StringUtils.defaultIfBlank(discoveryManager.getServerUrl(ServerType.ADMIN),
                discoveryManager.getDiscoveryServerUrl());
    }

    private static Authentication bearer(AuthenticationToken token) {
        // Null-safe so callers can pass a missing token and get an unauthenticated request.
        return token == null ? null : new BearerAuthentication(token.getAccessToken());
    }

    private HttpOptions options(Authentication authentication) {
        // Every request, authenticated or not, carries the proxy set for the AUTHENTICATION type.
        return new HttpOptions.Builder().authentication(authentication)
                .proxy(networkPreferences.getProxyConfig(ProxyType.AUTHENTICATION))
                .build();
    }

    static URI buildUri(String serverUrl, String path) throws UrlInvalidException, URISyntaxException {
        // A blank address fails as UrlInvalidException, naming the path, before URI parsing can
        // raise a less clear error.
        if (StringUtils.isBlank(serverUrl)) {
            throw new UrlInvalidException("No server address for " + path);
        }
        return new URI(StringUtils.removeEnd(serverUrl, "/") + path);
    }

    /**
     * Lets lambdas that throw HttpException be passed to send, which java.util.function types
     * would not allow.
     */
    interface Request {
        HttpResponse send() throws HttpException;
    }

    /**
     * Sends the request; a failure other than unreadable content is a network error.
     */
    static HttpResponse send(Request request) throws NetworkErrorException, MalformedContentException {
        try {
            return request.send();
        } catch (NetworkErrorException | MalformedContentException e) {
            throw e;
        } catch (HttpException e) {
            // Any other HttpException, such as an address error raised by the client, is reported
            // as a network error.
            throw new NetworkErrorException(e);
        }
    }

    static HttpResponse ok(HttpResponse response) throws NetworkErrorException {
        // Integer division keeps only the status class: 200 and 204 pass, while 301, 404 and 500
        // throw.
        if (response.getStatusCode() / 100 != 2) {
            throw new NetworkErrorException(getErrorMessage(response));
        }
        return response;
    }

    /**
     * The server's own message ("message", "error_description" or "error"), else the status and body.
     */
    static String getErrorMessage(HttpResponse response) {
        try {
            JsonNode error = response.json(JsonNode.class);
            // The first non-null field wins. For example,
            // {"error":"invalid_grant","error_description":"Bad credentials"} gives "Bad
            // credentials", because "message" is absent and "error_description" comes before
            // "error".
            for (String field : new String[] { "message", "error_description", "error" }) {
                if (error.hasNonNull(field)) {
                    return error.get(field).asText();
                }
            }
        } catch (MalformedContentException e) {
            // not JSON
        }
        // Reached when the body is not JSON or has none of the fields. For example, a 502 with
        // body "Bad Gateway" gives "502 Bad Gateway", and a null body gives "502 ".
        return response.getStatusCode() + " " + StringUtils.defaultString(response.getBody());
    }
}
