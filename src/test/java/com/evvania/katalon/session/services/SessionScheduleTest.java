/*
 * Checks the scheduled licence and token checks through the session manager. With no licence, the
 * licence check reports expiry. With a two-minute token and no remembered credential, the token
 * check reports that the token will expire with no way to renew. With remember me on and an API
 * key stored, the token check calls the renew callback instead, and the renewed token is stored.
 * Each schedule is ended once its first result arrives.
 */
package com.evvania.katalon.session.services;

import static org.junit.jupiter.api.Assertions.*;

import com.evvania.katalon.session.core.model.AuthenticationToken;
import com.evvania.katalon.session.core.model.RememberMeOption;
import com.evvania.katalon.session.core.model.RememberedApiKey;
import com.evvania.katalon.session.core.model.SessionExpireSchedule;
import com.evvania.katalon.session.core.services.ISessionManager;
import com.evvania.katalon.session.core.services.ISessionService;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The 30-second licence and token checks, started and ended through the session manager, and token renewal.
 */
class SessionScheduleTest {

    @Test
    void licenceCheckReportsTheMissingLicence() throws Exception {
        ISessionManager sessionManager = PlatformFixture.get(ISessionManager.class);
        // The latch is counted down by the expiry callback. The renew callback fails the test,
        // since there is no licence to renew.
        CountDownLatch expired = new CountDownLatch(1);
        sessionManager.startScheduleCheckingLicense(expired::countDown, () -> fail("no licence to renew"));
        // Waits up to 10 seconds for the first run of the check, then ends the schedule.
        assertTrue(expired.await(10, TimeUnit.SECONDS));
        sessionManager.endScheduleCheckingLicense();
    }

    @Test
    void tokenCheckRenewsWithTheRememberedKeyOrWarnsOfTheEnd() throws Exception {
        ISessionManager sessionManager = PlatformFixture.get(ISessionManager.class);
        SessionService store = (SessionService) PlatformFixture.get(ISessionService.class);
        // A two-minute lifetime makes the new token count as close to expiring. The finally block
        // puts back the one-hour lifetime.
        PlatformFixture.server.setAccessTokenTtl(Duration.ofMinutes(2));
        try {
            sessionManager.authenticateWithApiKey(PlatformFixture.API_KEY, PlatformFixture.organizationId);
            BlockingQueue<SessionExpireSchedule> schedules = new LinkedBlockingQueue<>();
            // With no remembered credential, the check can only report through the first callback,
            // and the queue collects that report.
            sessionManager.startScheduleCheckingToken(schedules::add, () -> fail("nothing to renew with"));
            SessionExpireSchedule schedule = schedules.poll(10, TimeUnit.SECONDS);
            // The schedule is ended right after the first report, before the renewal setup below.
            sessionManager.endScheduleCheckingToken();
            assertEquals(SessionExpireSchedule.Reason.TOKEN_WILL_EXPIRE_AND_NO_WAY_TO_RENEW, schedule.getReason());

            // Turning remember me on and storing the API key gives the check a way to renew, so it
            // should call the second callback.
            store.setRememberMeOption(RememberMeOption.ENABLED);
            store.saveRememberedCredential(new RememberedApiKey(PlatformFixture.API_KEY));
            AuthenticationToken before = sessionManager.getAdminToken();
            CountDownLatch renewed = new CountDownLatch(1);
            Thread.sleep(1100); // a new token differs from the old one by its expiry second
            // Any expiry report now fails the test. The renew callback renews the tokens itself
            // and signals the latch.
            sessionManager.startScheduleCheckingToken(s -> fail(s.getMessage()), () -> {
                try {
                    sessionManager.renewTokens();
                    renewed.countDown();
                } catch (Exception e) {
                    fail(e);
                }
            });
            assertTrue(renewed.await(10, TimeUnit.SECONDS));
            sessionManager.endScheduleCheckingToken();
            // The renewed access token must differ from the old one and must match the one the
            // session service holds, which shows the renewal was saved.
            assertNotEquals(before.getAccessToken(), sessionManager.getAdminToken().getAccessToken());
            assertEquals(sessionManager.getAdminToken().getAccessToken(), store.getAdminToken().getAccessToken());
        } finally {
            // The token lifetime, the remembered credential and the remember me option are reset
            // because the fixture shares them with other tests.
            PlatformFixture.server.setAccessTokenTtl(Duration.ofHours(1));
            sessionManager.clearRememberedCredential();
            store.setRememberMeOption(RememberMeOption.UNSET);
        }
    }
}
