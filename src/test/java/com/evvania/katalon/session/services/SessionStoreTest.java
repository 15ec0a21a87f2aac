/*
 * Checks restoring a stored session for a user signed in with an API key. The tokens and the
 * organization are saved to session.properties under the fixture's home. A restore then reaches
 * online activation, which the server refuses. With a revoked stored token, remember me enabled
 * and the API key in secure storage, a restore renews the tokens and is refused again. Once the
 * remembered key is cleared, a restore gives null, and resetting the session clears the stored
 * organization.
 */
package com.evvania.katalon.session.services;

import static org.junit.jupiter.api.Assertions.*;

import com.evvania.katalon.session.core.model.AuthenticationToken;
import com.evvania.katalon.session.core.model.RememberMeOption;
import com.evvania.katalon.session.core.model.RememberedApiKey;
import com.evvania.katalon.session.core.model.Session;
import com.evvania.katalon.session.core.model.exception.SessionException;
import com.evvania.katalon.session.core.services.ISessionManager;
import com.evvania.katalon.session.core.services.ISessionService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Restoring the stored session: session.properties and the remembered API key in secure storage, both under the
 * user's home.
 */
class SessionStoreTest {

    @Test
    void storedSessionIsRenewedThenRefusedTheLicence() throws Exception {
        ISessionManager sessionManager = PlatformFixture.get(ISessionManager.class);
        SessionService store = (SessionService) PlatformFixture.get(ISessionService.class);
        Session signedIn = sessionManager.authenticateWithApiKey(PlatformFixture.API_KEY, PlatformFixture.organizationId);
        // Saving the admin token, the second token and the organization writes them to
        // .katalon/session.properties under the fixture's home.
        store.saveAdminToken(signedIn.getAdminToken());
        store.saveKatOneToken(signedIn.getKatOneToken());
        store.saveOrganization(signedIn.getOrganization());
        Path file = PlatformFixture.home.resolve(".katalon/session.properties");
        Properties saved = new Properties();
        saved.load(Files.newInputStream(file));
        // The organization is stored as JSON, so the saved value contains its id field.
        assertTrue(saved.getProperty("organization").contains("\"id\":" + PlatformFixture.organizationId));

        // Only the increase is checked, since the server and its refusal list are shared with
        // other tests.
        int refused = PlatformFixture.server.getRefusedActivations().size();
        // Restoring with working stored tokens reaches activation. The server refuses it, which
        // adds exactly one refused activation.
        SessionException refusal = assertThrows(SessionException.class, sessionManager::restoreSession);
        System.out.println("restoreSession -> " + refusal.getMessage());
        assertEquals(refused + 1, PlatformFixture.server.getRefusedActivations().size());

        // stored tokens that no longer work: the remembered API key renews them, when remember me is on
        store.saveKatOneToken(new AuthenticationToken("revoked.token.x", null));
        store.setRememberMeOption(RememberMeOption.ENABLED);
        store.saveRememberedCredential(new RememberedApiKey(PlatformFixture.API_KEY));
        // Saving the remembered API key creates the secure storage file under .katalon/session.
        assertTrue(Files.exists(PlatformFixture.home.resolve(".katalon/session/secure")));
        assertEquals(PlatformFixture.API_KEY, ((RememberedApiKey) sessionManager.getRememberedCredential()).getValue());
        assertThrows(SessionException.class, sessionManager::restoreSession);
        // The second refusal shows the restore got past the revoked token, using the remembered
        // API key, and reached activation again.
        assertEquals(refused + 2, PlatformFixture.server.getRefusedActivations().size());

        sessionManager.clearRememberedCredential();
        assertNull(sessionManager.getRememberedCredential());
        // With the remembered key gone, restoreSession returns null instead of throwing.
        assertNull(sessionManager.restoreSession());
        store.setRememberMeOption(RememberMeOption.UNSET);
        // Resetting the session also clears what is stored, so the organization saved above is
        // gone.
        sessionManager.resetSession();
        assertNull(store.getOrganization());
    }
}
