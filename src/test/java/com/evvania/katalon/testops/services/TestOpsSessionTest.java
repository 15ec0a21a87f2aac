/*
 * Writes a temporary project with a settings file that names the fixture's server, user, project
 * and organization, opens it, and checks that a reload signs in and binds both. A reload for a
 * project other than the one added must fail. After a save, the test authenticates afresh with
 * short-lived tokens, hands the session to the manager and waits for the token to renew. The
 * finally block undoes the token lifetime, the session and the open project.
 */
package com.evvania.katalon.testops.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.session.core.model.AdminJwtToken;
import com.evvania.katalon.session.services.PlatformFixture;
import com.evvania.katalon.testops.core.model.AnalyticsSetting;
import com.evvania.katalon.testops.core.model.TestOpsLoadOptions;
import com.evvania.katalon.testops.core.model.TestOpsSession;
import com.evvania.katalon.testops.core.model.exception.TestOpsException;
import com.evvania.katalon.testops.core.services.ITestOpsManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Signing in with the project's stored user (its password, once saved, kept out of the project), binding its
 * test-management project, and renewing the token before it expires.
 */
class TestOpsSessionTest {

    @TempDir
    Path project;

    @Test
    void signsInBindsTheProjectAndRenewsTheToken() throws Exception {
        ITestOpsManager manager = PlatformFixture.get(ITestOpsManager.class);
        long projectId = PlatformFixture.user.addProject(PlatformFixture.organizationId, "Mobile").getId();
        Files.createFile(project.resolve("demo.prj"));
        Path settings = Files.createDirectories(project.resolve("settings/internal"))
                .resolve("com.evvania.katalon.integration.analytics.properties");
        // The file gives the fixture's server as the endpoint and holds the password in plain
        // text. The project and the organization are JSON objects carrying only an id.
        Files.writeString(settings,
                "enabled=true\nserverEndpoint=" + PlatformFixture.server.getBaseUrl() + "\nemail="
                        + PlatformFixture.EMAIL + "\npassword=" + PlatformFixture.PASSWORD + "\nproject={\"id\":"
                        + projectId + "}\norganization={\"id\":" + PlatformFixture.organizationId + "}\n");
        ProjectController.getInstance().openProject(project.toString());
        try {
            manager.reload(null);
            assertTrue(manager.isIntegrated());
            assertEquals(projectId, manager.getProjectId());
            assertEquals(PlatformFixture.organizationId, manager.getOrganization().getId());

            // The reload asks for project 424242 instead of the project added above, and must fail
            // with the access message checked below.
            TestOpsException denied = assertThrows(TestOpsException.class,
                    () -> manager.reload(new TestOpsLoadOptions(null, null, null, 424242L)));
            assertEquals("TestOps: Does not have access to project with ID 424242", denied.getMessage());

            // Tokens issued from here on live 60 seconds. The finally block puts back one hour,
            // because this static server is fixture state that other tests share.
            PlatformFixture.server.setAccessTokenTtl(Duration.ofSeconds(60));
            // saved, the password leaves the project's file for the user's secure storage
            manager.saveSetting(manager.getSetting());
            assertFalse(Files.readString(settings).contains(PlatformFixture.PASSWORD));
            AnalyticsSetting setting = manager.getSetting();
            TestOpsSession session = manager.authenticate(setting.getAuthentication());
            String firstToken = session.getToken().getAccessToken();
            // Waiting over a second lets the renewed token expire later than the first one, which
            // the final comparison needs, even if expiry is kept in whole seconds.
            Thread.sleep(1100);
            manager.useSession(session, setting.getIntegration());
            // The test makes no call that renews the token, so the loop rereads this same
            // session's token every 100 ms, for about 5 seconds at most. If the token never
            // changes, the next assertion fails.
            for (int i = 0; i < 50 && session.getToken().getAccessToken().equals(firstToken); i++) {
                Thread.sleep(100);
            }
            assertNotEquals(firstToken, session.getToken().getAccessToken());
            assertTrue(AdminJwtToken.parseToken(session.getToken().getAccessToken()).getExp()
                    > AdminJwtToken.parseToken(firstToken).getExp());
            assertEquals(PlatformFixture.API_KEY, manager.fetchAPIKey(manager.getRequestOptions()));
        } finally {
            PlatformFixture.server.setAccessTokenTtl(Duration.ofHours(1));
            manager.useSession(null, null);
            ProjectController.getInstance().closeProject();
        }
    }
}
