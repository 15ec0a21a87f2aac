/*
 * Checks the onboarding flag the feature flag service gets for the organization that the open
 * project's analytics settings name. The user is first signed in with an API key through the
 * shared fixture. With no project open the flag is false. Once a project is open, the settings
 * file is rewritten before each check to switch integration on or off and to change the
 * organization.
 */
package com.evvania.katalon.integration.analytics.providers;

import static org.junit.jupiter.api.Assertions.*;

import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.session.core.services.ISessionManager;
import com.evvania.katalon.session.services.PlatformFixture;
import com.evvania.katalon.testops.core.model.exception.AnalyticsApiException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The onboarding flag of the organization the open project is integrated with, from the test-management server.
 */
class FeatureFlagServiceTest {

    @TempDir
    Path project;

    /**
     * Overwrites the analytics properties file with an enabled flag and an organization given as
     * JSON holding only its id. Each call replaces the file, so every check sees only the latest
     * values.
     */
    private void integrate(boolean enabled, long organizationId) throws Exception {
        Path settings = Files.createDirectories(project.resolve("settings/internal"));
        Files.writeString(settings.resolve("com.evvania.katalon.integration.analytics.properties"),
                "enabled=" + enabled + "\norganization={\"id\":" + organizationId + "}\n");
    }

    @Test
    void onboardingFlagOfTheProjectsOrganization() throws Exception {
        PlatformFixture.get(ISessionManager.class).authenticateWithApiKey(PlatformFixture.API_KEY, null);
        FeatureFlagService flags = FeatureFlagService.getInstance();
        assertFalse(flags.checkKsOnboardingEnabled());

        // openProject is given the folder that holds this demo.prj file.
        Files.createFile(project.resolve("demo.prj"));
        ProjectController.getInstance().openProject(project.toString());
        try {
            integrate(false, PlatformFixture.organizationId);
            assertFalse(flags.checkKsOnboardingEnabled());
            integrate(true, PlatformFixture.organizationId);
            assertTrue(flags.checkKsOnboardingEnabled());
            integrate(true, PlatformFixture.otherOrganizationId);
            // When the project names the fixture's other organization, the service throws
            // AnalyticsApiException instead of returning false.
            assertThrows(AnalyticsApiException.class, flags::checkKsOnboardingEnabled);
        } finally {
            // The project is closed even on failure, so later tests start with no open project.
            ProjectController.getInstance().closeProject();
        }
    }
}
