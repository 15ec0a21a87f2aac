/*
 * Sends requests through one lazily created HTTP client and returns the answer body as UTF-8 text.
 * Subclasses set provider, build the request, add headers with applyAuthHeaders, then call
 * executeRequest. cleanup closes the client, and the next request creates a new one.
 */
package com.evvania.katalon.api;

import com.evvania.katalon.api.exception.TokenExpiredException;
import com.evvania.katalon.api.model.AuthenticationToken;
import com.evvania.katalon.api.provider.BaseProvider;
import com.evvania.katalon.core.exception.HttpClientException;
import com.evvania.katalon.core.exception.InternalServerException;
import com.evvania.katalon.core.exception.InvalidTokenException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Base of the API clients: sends a request to the provider's server and returns the body of a 2xx answer. A 401
 * raises InvalidTokenException, another 4xx HttpClientException; a 5xx or an unreachable server is tried again, up
 * to the given number of attempts, and then raised.
 */
public class BaseService {

    /**
     * Assigned only by subclass constructors; BaseService itself never sets it.
     */
    protected BaseProvider provider;

    /**
     * Created on first use by getHttpClient and closed and cleared by cleanup; both methods are
     * synchronized, so a close cannot interleave with a creation.
     */
    private CloseableHttpClient httpClient;

    public BaseProvider getProvider() {
        return provider;
    }

    /**
     * The katOne token of the signed-in user.
     */
    public AuthenticationToken getToken() throws TokenExpiredException {
        return AuthManager.getInstance().getToken();
    }

    protected void applyAuthHeaders(HttpUriRequest request, String accessToken) {
        request.setHeader(AuthManager.HEADER_AUTHORIZATION, AuthManager.HEADER_BEARER_AUTHORIZATION_PREFIX + accessToken);
    }

    protected String executeRequest(HttpUriRequest request) throws HttpClientException {
        // A single attempt. Subclasses override only this overload, so callers passing a retry
        // count bypass their handling.
        return executeRequest(request, 1);
    }

    protected String executeRequest(HttpUriRequest request, int retryTimes) throws HttpClientException {
        HttpClientException failure = null;
        // Math.max gives at least one attempt even for 0 or a negative count, so failure is set
        // before the final throw. Example: retryTimes 3 and three 503 answers give three attempts,
        // then the last InternalServerException is thrown.
        for (int attempt = 0; attempt < Math.max(1, retryTimes); attempt++) {
            try (CloseableHttpResponse response = getHttpClient().execute(request)) {
                int status = response.getStatusLine().getStatusCode();
                // The body is read before the status check so error messages can include it; a
                // response without an entity counts as "".
                String body = response.getEntity() == null ? ""
                        : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                if (status >= 200 && status < 300) {
                    return body;
                }
                String message = MessageFormat.format("{0} {1} answered {2}: {3}", request.getMethod(),
                        request.getURI(), status, body);
                if (status == 401) {
                    throw new InvalidTokenException(message);
                }
                if (status < 500) {
                    throw new HttpClientException(message);
                }
                failure = new InternalServerException(message);
            } catch (IOException e) {
                // An I/O failure, such as an unreachable host, is kept and the loop tries again.
                failure = new HttpClientException(e.getMessage(), e);
            }
        }
        throw failure;
    }

    public synchronized void cleanup() {
        if (httpClient != null) {
            try {
                httpClient.close();
            } catch (IOException e) {
                // closing a pool that is no longer used
            }
            // Clearing the field makes the next getHttpClient call build a fresh client.
            httpClient = null;
        }
    }

    private synchronized CloseableHttpClient getHttpClient() {
        if (httpClient == null) {
            // createSystem configures the client from JVM system properties, such as proxy
            // settings.
            httpClient = HttpClients.createSystem();
        }
        return httpClient;
    }
}
