/*
 * Checks sign-in and online activation against the fixture's server, which refuses every licence
 * activation. Password sign-in, API key sign-in and browser sign-in each get past authentication
 * and end in that refusal. A wrong password fails earlier with its own message. After a browser
 * refusal its token is revoked and its code can't be used again. Two more checks follow:
 * deactivation keeps the session while logout clears it, and the browser-login hint is controlled
 * by a user toggle and the login method property.
 */
package com.evvania.katalon.session.services;

import static org.junit.jupiter.api.Assertions.*;

import com.evvania.katalon.application.utils.ApplicationInfo;
import com.evvania.katalon.session.core.model.AuthenticationRequest;
import com.evvania.katalon.session.core.model.Organization;
import com.evvania.katalon.session.core.model.Session;
import com.evvania.katalon.session.core.model.exception.SessionException;
import com.evvania.katalon.session.core.services.ISessionManager;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Sign-in and online activation against the platform stand-in, which always refuses the licence.
 */
class SignInTest {

    @Test
    void passwordSignInEndsInTheLicenceRefusal() throws Exception {
        ISessionManager sessionManager = PlatformFixture.get(ISessionManager.class);
        // The right password gets through sign-in, then activation is refused. The message begins
        // with the user's email and mentions the machine.
        SessionException refusal = assertThrows(SessionException.class,
                () -> sessionManager.activateWithPassword(PlatformFixture.EMAIL, PlatformFixture.PASSWORD));
        System.out.println("activateWithPassword -> " + refusal.getMessage());
        assertTrue(refusal.getMessage().startsWith("No licence can be activated for ada@example.com on machine"));
        // A refused activation leaves the manager not activated.
        assertFalse(sessionManager.isActivated());

        SessionException wrongPassword = assertThrows(SessionException.class,
                () -> sessionManager.activateWithPassword(PlatformFixture.EMAIL, "wrong-pass"));
        System.out.println("activateWithPassword(wrong password) -> " + wrongPassword.getMessage());
        // A wrong password fails at sign-in, before activation, with this exact message.
        assertEquals("Invalid email or password", wrongPassword.getMessage());
    }

    @Test
    void apiKeySignInGivesTheAccountsOrganizations() throws Exception {
        ISessionManager sessionManager = PlatformFixture.get(ISessionManager.class);
        // An empty API key gives a session without an admin token instead of an exception.
        assertNull(sessionManager.authenticateWithApiKey("", null).getAdminToken());

        Session session = sessionManager.authenticateWithApiKey(PlatformFixture.API_KEY, PlatformFixture.organizationId);
        assertEquals(PlatformFixture.organizationId, session.getOrganization().getId());
        // Index 1 is the user's second organization. Selecting it changes the account to that
        // organization's account, and the list still holds both organizations.
        Organization other = sessionManager.getOrganizationsOfSelectedAccount().get(1);
        sessionManager.setOrganization(other);
        assertEquals(2, sessionManager.getOrganizationsOfSelectedAccount().size());
        assertEquals(other.getAccountId(), sessionManager.getAccount().getId());

        SessionException refusal = assertThrows(SessionException.class,
                () -> sessionManager.activateWithApiKey(PlatformFixture.API_KEY, PlatformFixture.organizationId));
        System.out.println("activateWithApiKey -> " + refusal.getMessage());
        // The API key refusal message ends with the organization id it was tried in.
        assertTrue(refusal.getMessage().endsWith("in organization " + PlatformFixture.organizationId + "."));
    }

    @Test
    void browserSignInIsRefusedAndItsTokenRevoked() throws Exception {
        ISessionManager sessionManager = PlatformFixture.get(ISessionManager.class);
        // The request supplies the authorization URL the browser opens and the redirect URI the
        // program listens on.
        AuthenticationRequest request = sessionManager.setupAuthenticationRequest();
        // the user's browser: posts the sign-in form and follows the redirect back to the program
        HttpResponse<String> page = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                .send(HttpRequest.newBuilder(URI.create(request.getAuthorizationUrl()))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString("username="
                                + URLEncoder.encode(PlatformFixture.EMAIL, StandardCharsets.UTF_8) + "&password="
                                + PlatformFixture.PASSWORD))
                        .build(), HttpResponse.BodyHandlers.ofString());
        // Ending at the redirect URI shows the sign-in form was accepted and the code was passed
        // back to the program.
        assertTrue(page.uri().toString().startsWith(request.getRedirectUri()));

        // The revocation count is read first, since the server is shared with other tests.
        int revoked = PlatformFixture.server.getRevocationCount();
        SessionException refusal = assertThrows(SessionException.class,
                () -> sessionManager.activateWithAuthenticationRequest(request));
        System.out.println("activateWithAuthenticationRequest -> " + refusal.getMessage());
        assertTrue(refusal.getMessage().startsWith("No licence can be activated"));
        // Exactly one revocation: the token obtained from the browser sign-in is revoked after the
        // refusal.
        assertEquals(revoked + 1, PlatformFixture.server.getRevocationCount());
        // the code is used up
        assertThrows(SessionException.class, () -> sessionManager.activateWithAuthenticationRequest(request));
    }

    @Test
    void deactivationAndLogoutClearTheSession() throws Exception {
        ISessionManager sessionManager = PlatformFixture.get(ISessionManager.class);
        sessionManager.authenticateWithApiKey(PlatformFixture.API_KEY, PlatformFixture.organizationId);
        // Neither deactivation clears the signed-in session, so the admin token is still there
        // afterwards.
        sessionManager.deactivateWithApiKey(PlatformFixture.API_KEY, PlatformFixture.organizationId);
        sessionManager.deactivate();
        assertNotNull(sessionManager.getAdminToken());
        // Only logout clears the manager's admin token, the session's organization and the stored
        // admin token.
        sessionManager.logout();
        assertNull(sessionManager.getAdminToken());
        assertNull(sessionManager.getSession().getOrganization());
        assertNull(PlatformFixture.get(com.evvania.katalon.session.core.services.ISessionService.class).getAdminToken());
    }

    @Test
    void browserLoginHintShowsForCredentialSignInOnAnOnPremServer() throws Exception {
        ISessionManager sessionManager = PlatformFixture.get(ISessionManager.class);
        // The hint shows by default. Turning the toggle off hides it, and the toggle is turned
        // back on before the login method is tested.
        assertTrue(sessionManager.shouldShowBrowserLoginAvailableDialog());
        sessionManager.toggleShowBrowserLoginAvailableDialog(false);
        assertFalse(sessionManager.shouldShowBrowserLoginAvailableDialog());
        sessionManager.toggleShowBrowserLoginAvailableDialog(true);
        ApplicationInfo.setAppProperty("loginMethod", "SSO", true);
        // With the login method set to SSO the hint is hidden even though the toggle is on.
        // CREDENTIAL is then set back.
        assertFalse(sessionManager.shouldShowBrowserLoginAvailableDialog());
        ApplicationInfo.setAppProperty("loginMethod", "CREDENTIAL", true);
    }
}
