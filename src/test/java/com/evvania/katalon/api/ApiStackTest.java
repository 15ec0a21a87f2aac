/*
 * Exercises AuthManager, AdminService, GenAiService and ApiServiceManager against the server that
 * PlatformFixture starts. AuthManager is a singleton, so each test sets its own authentication,
 * and signOut runs after every test. signOut clears the stored info, resets the manager and puts
 * the server's access-token TTL back to one hour, so a negative TTL from one test cannot reach the
 * next. The tests cover refreshing expired tokens, the API-key path that fills in the configured
 * servers, and the errors from a wrong password, an expired token and an unreachable discovery
 * URL.
 */
package com.evvania.katalon.api;

import static org.junit.jupiter.api.Assertions.*;

import com.evvania.katalon.api.exception.AdminServiceException;
import com.evvania.katalon.api.exception.TokenExpiredException;
import com.evvania.katalon.api.model.AdminTokenInfo;
import com.evvania.katalon.api.model.AuthenticationToken;
import com.evvania.katalon.api.model.CombinedAuthenticationToken;
import com.evvania.katalon.api.model.JwtTokenInfo;
import com.evvania.katalon.api.model.TokenInfo;
import com.evvania.katalon.core.exception.InvalidTokenException;
import com.evvania.katalon.session.services.PlatformFixture;

import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The 003 API clients against the platform stand-in: tokens, their refresh, admin reachability and the routing
 * of the user's configured servers.
 */
class ApiStackTest {

    @AfterEach
    void signOut() {
        AuthManager.getInstance().clearAuthenticationInfo();
        AuthManager.getInstance().reset();
        PlatformFixture.server.setAccessTokenTtl(Duration.ofHours(1));
    }

    @Test
    void expiredTokensAreRefreshedAndExchanged() throws Exception {
        PlatformFixture.start();
        // A TTL of minus 60 seconds makes every token issued by sign-in already a minute expired.
        PlatformFixture.server.setAccessTokenTtl(Duration.ofSeconds(-60));
        TokenInfo signIn = new AdminService().requestTokenWithRetry(PlatformFixture.EMAIL, PlatformFixture.PASSWORD);
        AuthenticationToken admin = new AuthenticationToken(signIn.getAccess_token(), signIn.getRefresh_token(), null);
        // The admin access token's claims carry the KatOne JWT and its refresh JWT, which build
        // the second token of the combined pair.
        AdminTokenInfo claims = admin.parseAccessToken(AdminTokenInfo.class);
        AuthenticationToken katOne = new AuthenticationToken(claims.getKatOneJwt(), claims.getKatOneRefreshJwt(), null);
        AuthManager.getInstance().setAuthenticationInfo(new CombinedAuthenticationToken(admin, katOne));
        AuthManager.getInstance().reset();
        // The TTL is restored before the refresh, so refreshed tokens last an hour and the exp
        // checks below can pass.
        PlatformFixture.server.setAccessTokenTtl(Duration.ofHours(1));

        // now is taken before the refresh, so any token issued afterwards has an exp later than
        // it.
        long now = Instant.now().getEpochSecond();
        AuthenticationToken refreshed = new GenAiService().getToken();
        // The stored KatOne token has expired, so getToken has to return a different access token.
        assertNotEquals(katOne.getAccessToken(), refreshed.getAccessToken());
        assertTrue(refreshed.parseAccessToken(JwtTokenInfo.class).exp > now);
        AuthenticationToken exchanged = AuthManager.getInstance().getAdminToken();
        assertTrue(exchanged.parseAccessToken(JwtTokenInfo.class).exp > now);
        // The exchanged admin token carries the server's base URL.
        assertEquals(PlatformFixture.server.getBaseUrl(), exchanged.getServer());
    }

    @Test
    void apiKeyTokensRouteTheConfiguredServers() throws Exception {
        PlatformFixture.start();
        ApiServiceManager services = ApiServiceManager.getInstance();
        AuthManager.getInstance().setApiKey("");
        // With an empty API key, no admin token is available.
        assertNull(AuthManager.getInstance().getAdminToken());
        AuthManager.getInstance().reset();

        AuthManager.getInstance().setApiKey(PlatformFixture.API_KEY);
        // The provider has no base URL until fetch reads the user's configured servers.
        assertNull(services.getGenAiService().getProvider().getBaseUrl());
        services.fetch();
        assertEquals(PlatformFixture.server.getBaseUrl(), services.getGenAiService().getProvider().getBaseUrl());
        assertTrue(((TestOpsService) services.getTestOpsService()).testAdminConnection());
        assertNotNull(services.getAuthenticationService().getToken().getAccessToken());
        services.cleanup();
    }

    @Test
    void adminReachabilityAndAWrongPassword() throws Exception {
        PlatformFixture.start();
        assertTrue(new AdminService().testAdminConnection());
        assertThrows(InvalidTokenException.class, () -> new AdminService().requestTokenWithRetry(PlatformFixture.EMAIL, "wrong"));

        // Builds a three-part JWT-shaped string whose middle part is the URL-safe Base64 of
        // {"exp":1}, an expiry at epoch second 1.
        String expired = "x." + java.util.Base64.getUrlEncoder().encodeToString("{\"exp\":1}".getBytes()) + ".x";
        AuthManager.getInstance().setAuthenticationInfo(new CombinedAuthenticationToken(null,
                new AuthenticationToken(expired, expired, null)));
        AuthManager.getInstance().reset();
        assertThrows(TokenExpiredException.class, () -> AuthManager.getInstance().getToken());

        String discovery = System.getProperty("discoveryServerUrl");
        // Port 1 on loopback points discovery at an address with nothing listening. The previous
        // value is saved above and put back in finally.
        System.setProperty("discoveryServerUrl", "http://127.0.0.1:1");
        try {
            assertThrows(AdminServiceException.class, () -> new AdminService().testAdminConnection());
        } finally {
            System.setProperty("discoveryServerUrl", discovery);
        }
    }
}
