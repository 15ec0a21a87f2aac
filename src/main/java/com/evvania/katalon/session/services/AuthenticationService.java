/*
 * Runs a browser sign-in with PKCE, then trades the returned code, or a refresh token, for katOne
 * tokens. buildAuthenticationRequest must come first: it starts a loopback listener, stores that
 * listener's pending future under a fresh state, and returns the URL to open. getKatOneToken takes
 * that request and removes the pending entry. It then blocks until the browser returns or five
 * minutes pass, checks the state, and posts the code with the verifier. Refresh and revoke post
 * form data to the token and logout paths, and every request shares one server URL lookup and
 * per-call proxy options.
 */
package com.evvania.katalon.session.services;

import com.evvania.katalon.api.constant.AuthenticationStringConstant;
import com.evvania.katalon.discovery.core.model.ServerType;
import com.evvania.katalon.discovery.core.services.IDiscoveryManager;
import com.evvania.katalon.network.core.model.HttpOptions;
import com.evvania.katalon.network.core.model.HttpResponse;
import com.evvania.katalon.network.core.model.config.ProxyType;
import com.evvania.katalon.network.core.model.exception.MalformedContentException;
import com.evvania.katalon.network.core.model.exception.NetworkErrorException;
import com.evvania.katalon.network.core.model.exception.UrlInvalidException;
import com.evvania.katalon.network.core.services.IHttpClient;
import com.evvania.katalon.network.core.services.INetworkPreferences;
import com.evvania.katalon.session.core.model.AuthenticationRequest;
import com.evvania.katalon.session.core.model.AuthenticationToken;
import com.evvania.katalon.session.core.model.KatOneJwtToken;
import com.evvania.katalon.session.core.model.exception.AuthenticationException;
import com.evvania.katalon.session.core.services.IAuthenticationService;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * The sign-in server (OpenID Connect) over HTTP. A browser sign-in opens the authorization page with a PKCE
 * challenge and a one-time state; the browser comes back to a listener on this machine with the code, which is
 * exchanged for katOne tokens.
 */
@Creatable
@Singleton
public class AuthenticationService implements IAuthenticationService {

    /**
     * Client id sent in the authorization URL and the code exchange; also the fallback client for
     * refresh and logout when the access token names none.
     */
    private static final String STUDIO_CLIENT_ID = "your-studio-client-id";

    private static final String AUTHORIZATION_PATH = "/realms/katalon/protocol/openid-connect/auth";

    private static final String CALLBACK_PATH = "/callback";

    /**
     * Bounds both the listener's life and how long getKatOneToken can block, because orTimeout
     * fails the callback future after this many minutes.
     */
    private static final long SIGN_IN_TIMEOUT_MINUTES = 5;

    /**
     * Source of both the one-time state and the PKCE verifier.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * Futures waiting for the browser, keyed by the state sent in the authorization URL;
     * buildAuthenticationRequest adds one entry per sign-in and getKatOneToken removes it.
     */
    private final Map<String, CompletableFuture<Map<String, String>>> pendingSignIns = new ConcurrentHashMap<>();

    @Inject
    private IHttpClient httpClient;

    @Inject
    private IDiscoveryManager discoveryManager;

    @Inject
    private INetworkPreferences networkPreferences;

    @Override
    public AuthenticationRequest buildAuthenticationRequest() throws AuthenticationException {
        // Each value is 32 random bytes in unpadded base64url, so 43 characters.
        String state = randomText();
        String codeVerifier = randomText();
        try {
            // Port 0 lets the system pick a free port; the real port is read back on the next
            // line, so each sign-in gets its own redirect URI.
            HttpServer callbackServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            String redirectUri = "http://127.0.0.1:" + callbackServer.getAddress().getPort() + CALLBACK_PATH;
            CompletableFuture<Map<String, String>> callback = new CompletableFuture<>();
            // The handler answers the browser first so the page shows, then completes the future
            // with the query parameters. A repeated parameter name keeps its first value. A second
            // visit finds the future already completed, and completing it again has no effect.
            callbackServer.createContext(CALLBACK_PATH, exchange -> {
                byte[] page = "Signed in. You can close this window.".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, page.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(page);
                }
                callback.complete(URLEncodedUtils.parse(exchange.getRequestURI(), StandardCharsets.UTF_8).stream()
                        .collect(Collectors.toMap(NameValuePair::getName, NameValuePair::getValue, (a, b) -> a)));
            });
            callbackServer.start();
            // orTimeout fails this same future with a TimeoutException after five minutes. On
            // success or timeout alike, the listener is then stopped, waiting at most one second
            // for open exchanges.
            callback.orTimeout(SIGN_IN_TIMEOUT_MINUTES, TimeUnit.MINUTES)
                    .whenCompleteAsync((params, error) -> callbackServer.stop(1));
            // The state is the key getKatOneToken later uses to find this future.
            pendingSignIns.put(state, callback);

            // The server receives only the SHA-256 challenge of the verifier. The verifier itself
            // goes back to the caller inside the request and is sent only in the code exchange.
            String authorizationUrl = new URIBuilder(getAuthenticationServerUrl() + AUTHORIZATION_PATH)
                    .addParameter("client_id", STUDIO_CLIENT_ID)
                    .addParameter("response_type", "code")
                    .addParameter("scope", "openid")
                    .addParameter("redirect_uri", redirectUri)
                    .addParameter("state", state)
                    .addParameter("code_challenge", challengeOf(codeVerifier))
                    .addParameter("code_challenge_method", "S256")
                    .toString();
            return new AuthenticationRequest(authorizationUrl, redirectUri, state, codeVerifier);
        } catch (IOException | URISyntaxException | NoSuchAlgorithmException e) {
            // A failure to start the listener, build the URL or get the hash becomes one
            // AuthenticationException that keeps the cause.
            throw new AuthenticationException("Cannot start the browser sign-in: " + e.getMessage(), e);
        }
    }

    /**
     * Waits for the browser to come back, then exchanges the code for tokens.
     */
    @Override
    public AuthenticationToken getKatOneToken(AuthenticationRequest request) throws NetworkErrorException,
            MalformedContentException, UrlInvalidException, AuthenticationException, URISyntaxException {
        // Using remove rather than get means a request can be exchanged only once: a second call
        // with the same state finds nothing and fails here.
        CompletableFuture<Map<String, String>> callback = pendingSignIns.remove(request.getState());
        if (callback == null) {
            throw new AuthenticationException("No browser sign-in is waiting for this request");
        }
        Map<String, String> params;
        try {
            // This get has no timeout of its own; the five-minute orTimeout set at build time ends
            // the wait with an ExecutionException.
            params = callback.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new AuthenticationException("The browser sign-in did not complete", e);
        }
        // An "error" parameter from the server is reported with its description, or with the bare
        // error code when the description is blank.
        if (params.containsKey("error")) {
            throw new AuthenticationException(StringUtils.defaultIfBlank(params.get("error_description"),
                    params.get("error")));
        }
        // The returned state must equal the one sent, and a code must be present; a callback with
        // an empty query fails this check.
        if (!request.getState().equals(params.get("state")) || StringUtils.isBlank(params.get("code"))) {
            throw new AuthenticationException("The browser sign-in answered a different request");
        }
        // Code exchange form. The redirect_uri must repeat the one in the authorization URL, which
        // the request carries back for this purpose.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "authorization_code");
        form.put("client_id", STUDIO_CLIENT_ID);
        form.put("code", params.get("code"));
        form.put("code_verifier", request.getCodeVerifier());
        form.put("redirect_uri", request.getRedirectUri());
        return requestToken(form);
    }

    @Override
    public AuthenticationToken refreshKatOneToken(AuthenticationToken katOneToken) throws NetworkErrorException,
            MalformedContentException, UrlInvalidException, AuthenticationException, URISyntaxException {
        // A null token or a blank refresh token fails at once, before any request is sent.
        if (katOneToken == null || StringUtils.isBlank(katOneToken.getRefreshToken())) {
            throw new AuthenticationException("No refresh token to renew the session with");
        }
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "refresh_token");
        form.put("refresh_token", katOneToken.getRefreshToken());
        // The refresh uses the client the token was issued to, read from the access token, rather
        // than always the studio client.
        form.put("client_id", getClientId(katOneToken));
        return requestToken(form);
    }

    /**
     * Ends the token's session at the sign-in server; a token without a refresh token has none to end.
     */
    @Override
    public void revokeKatOneToken(AuthenticationToken katOneToken)
            throws NetworkErrorException, UrlInvalidException, AuthenticationException {
        // Unlike refresh, a missing token here is a silent no-op.
        if (katOneToken == null || StringUtils.isBlank(katOneToken.getRefreshToken())) {
            return;
        }
        Map<String, String> form = new LinkedHashMap<>();
        form.put("client_id", getClientId(katOneToken));
        form.put("refresh_token", katOneToken.getRefreshToken());
        HttpResponse response;
        try {
            URI uri = AdminService.buildUri(getAuthenticationServerUrl(), AuthenticationStringConstant.AUTH_LOGOUT_PATH);
            // A URISyntaxException from building the URI becomes UrlInvalidException. A
            // MalformedContentException from sending is rethrown as the declared
            // NetworkErrorException.
            response = AdminService.send(() -> httpClient.formPost(uri, form, options()));
        } catch (URISyntaxException e) {
            throw new UrlInvalidException(e.getMessage());
        } catch (MalformedContentException e) {
            throw new NetworkErrorException(e);
        }
        // A 400 or 401 means the server refused the token, and its message becomes an
        // AuthenticationException; any other status goes on to AdminService.ok.
        if (response.getStatusCode() == 400 || response.getStatusCode() == 401) {
            throw new AuthenticationException(AdminService.getErrorMessage(response));
        }
        AdminService.ok(response);
    }

    private AuthenticationToken requestToken(Map<String, String> form) throws NetworkErrorException,
            MalformedContentException, UrlInvalidException, AuthenticationException, URISyntaxException {
        // Shared by the code exchange and the refresh; the form alone decides the grant type.
        URI uri = AdminService.buildUri(getAuthenticationServerUrl(), AuthenticationStringConstant.AUTH_TOKEN_PATH);
        HttpResponse response = AdminService.send(() -> httpClient.formPost(uri, form, options()));
        if (response.getStatusCode() == 400 || response.getStatusCode() == 401) {
            throw new AuthenticationException(AdminService.getErrorMessage(response));
        }
        // A field absent from the JSON becomes null in the token instead of failing, since
        // asText(null) returns the default for a missing node.
        JsonNode token = AdminService.ok(response).json(JsonNode.class);
        return new AuthenticationToken(token.path("access_token").asText(null), token.path("refresh_token").asText(null));
    }

    /**
     * The client the token was issued to (its "azp" claim).
     */
    private String getClientId(AuthenticationToken katOneToken) {
        // Falls back to the studio client when the access token cannot be parsed or its azp claim
        // is blank.
        KatOneJwtToken jwt = KatOneJwtToken.parseToken(katOneToken.getAccessToken());
        return jwt != null && StringUtils.isNotBlank(jwt.getAzp()) ? jwt.getAzp() : STUDIO_CLIENT_ID;
    }

    private String getAuthenticationServerUrl() {
        // Uses the discovery server when no authentication server is known. It drops one trailing
        // slash, so "host/" plus AUTHORIZATION_PATH gives "host/realms/..." with a single slash.
        return StringUtils.removeEnd(StringUtils.defaultIfBlank(discoveryManager.getServerUrl(ServerType.AUTHENTICATION),
                discoveryManager.getDiscoveryServerUrl()), "/");
    }

    private HttpOptions options() {
        // Options are built on each request, so the current authentication proxy from the
        // preferences is read every time.
        return new HttpOptions.Builder().proxy(networkPreferences.getProxyConfig(ProxyType.AUTHENTICATION)).build();
    }

    private String randomText() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        // 32 bytes encode to 43 characters without padding, which is within the 43 to 128
        // characters PKCE allows for a verifier.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String challengeOf(String codeVerifier) throws NoSuchAlgorithmException {
        // S256 challenge: the SHA-256 of the verifier's ASCII bytes, encoded as unpadded
        // base64url, giving 43 characters from the 32-byte digest.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }
}
