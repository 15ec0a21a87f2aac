/*
 * Exercises the program's HTTP client over real HTTP against the fixture's server. It checks a
 * password-grant form post, bearer-authenticated and unauthenticated GETs, and a download with
 * progress callbacks. It then wraps client calls in the retry service. One case retries against a
 * port with no listener until a server is started on it. The other runs with retry disabled, where
 * the first failure is thrown.
 */
package com.evvania.katalon.network.apache.services;

import static org.junit.jupiter.api.Assertions.*;

import com.evvania.katalon.network.core.model.BasicAuthentication;
import com.evvania.katalon.network.core.model.BearerAuthentication;
import com.evvania.katalon.network.core.model.HttpOptions;
import com.evvania.katalon.network.core.model.HttpResponse;
import com.evvania.katalon.network.core.model.RetryOptions;
import com.evvania.katalon.network.core.model.exception.NetworkErrorException;
import com.evvania.katalon.network.core.services.IDownloadProgress;
import com.evvania.katalon.network.core.services.IHttpClient;
import com.evvania.katalon.network.core.services.IRetryService;
import com.evvania.katalon.session.core.model.UserInfo;
import com.evvania.katalon.session.services.PlatformFixture;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import stubs.platform.PlatformServer;

/**
 * The program's HTTP client over real HTTP, and the retry service around it.
 */
class HttpClientRetryTest {

    @Test
    void formPostGetAndDownload() throws Exception {
        IHttpClient client = PlatformFixture.get(IHttpClient.class);
        String base = PlatformFixture.server.getBaseUrl();
        // Password-grant token request: the user's credentials go as form fields, and the client
        // id and secret as basic authentication.
        HttpResponse token = client.formPost(URI.create(base + "/oauth/token"),
                Map.of("username", PlatformFixture.EMAIL, "password", PlatformFixture.PASSWORD, "grant_type", "password"),
                new HttpOptions.Builder().authentication(new BasicAuthentication("client", "secret")).build());
        assertEquals(200, token.getStatusCode());
        // The access token from the JSON body is then sent as a bearer token.
        String accessToken = token.json(JsonNode.class).get("access_token").asText();

        HttpResponse me = client.get(URI.create(base + "/api/v1/users/me"),
                new HttpOptions.Builder().authentication(new BearerAuthentication(accessToken)).build());
        // The fixture added two organizations for this user.
        assertEquals(2, me.json(UserInfo.class).getOrganizations().size());
        // With null options no authentication is sent, and the 401 comes back as a response, not
        // as an exception.
        assertEquals(401, client.get(URI.create(base + "/api/v1/users/me"), null).getStatusCode());

        // Every callback appends a value, with -2 standing for finish, so the list records both
        // the order and the byte counts.
        List<Long> progress = new ArrayList<>();
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        client.download(URI.create(base + "/info"), info, new HttpOptions.Builder().build(), new IDownloadProgress() {
            public void start(long totalBytes) {
                progress.add(totalBytes);
            }

            public void update(long readBytes) {
                progress.add(readBytes);
            }

            public void finish() {
                progress.add(-2L);
            }
        });
        // Expected for this small body: start with the total equal to the body size, one update
        // whose read count reaches that size, then finish.
        assertEquals(List.of((long) info.size(), (long) info.size(), -2L), progress);
        assertTrue(info.toString().contains("\"serverUrl\":\"" + base + "\""));
    }

    @Test
    void retriesUntilTheServerAnswers() throws Throwable {
        IHttpClient client = PlatformFixture.get(IHttpClient.class);
        IRetryService retry = PlatformFixture.get(IRetryService.class);
        // Binding port 0 and then closing the socket leaves a free port with nothing listening, so
        // the first attempt must fail to connect.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        AtomicInteger attempts = new AtomicInteger();
        List<PlatformServer> started = new ArrayList<>();
        // Retries run for up to 10 seconds, 200 ms apart plus up to 50 ms of jitter. After a
        // failed attempt, the hook starts a server on that port, so the second attempt succeeds
        // and attempts ends at 2.
        RetryOptions<Object> options = new RetryOptions.Builder<>().retryMaxDuration(Duration.ofSeconds(10))
                .retryInterval(Duration.ofMillis(200)).retryMaxJitter(Duration.ofMillis(50))
                .onFailedAttempt(e -> started.add(PlatformServer.start(port))).build();
        retry.invoke(NetworkErrorException.class, () -> {
            attempts.incrementAndGet();
            client.get(URI.create("http://127.0.0.1:" + port + "/info"), null);
        }, options);
        assertEquals(2, attempts.get());
        // Every server the hook started is stopped, even if it ran more than once.
        started.forEach(PlatformServer::stop);

        // With retry disabled there is a single attempt. The port has no listener again, so the
        // NetworkErrorException is thrown.
        RetryOptions<Object> once = new RetryOptions.Builder<>().enableRetry(false).build();
        assertThrows(NetworkErrorException.class, () -> retry.invoke(NetworkErrorException.class,
                () -> client.get(URI.create("http://127.0.0.1:" + port + "/info"), null), once));
    }
}
