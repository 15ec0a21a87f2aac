/*
 * The refused-activation list on the fixture server is read before and after each launch, so the
 * difference in size shows whether an activation reached the server. The fixture's key adds
 * exactly one refusal, and that refusal mentions the engine. A malformed key still ends in 2 but
 * leaves the count unchanged.
 */
package com.evvania.katalon.console.handlers;

import static org.junit.jupiter.api.Assertions.*;

import com.evvania.katalon.console.application.ConsoleApplication;
import com.evvania.katalon.console.application.ConsoleMain;
import com.evvania.katalon.session.services.PlatformFixture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A console run activates its licence with -apiKey through the session manager; the stand-in refuses, so the run
 * ends with the refusal's exit code before anything runs.
 */
class ActivationHandlerTest {

    @TempDir
    Path project;

    @Test
    void consoleRunEndsInTheRefusal() throws Exception {
        // PlatformFixture.server is read below, so the fixture starts first.
        PlatformFixture.start();
        ConsoleMain consoleMain = ConsoleApplication.start();
        Files.createFile(project.resolve("demo.prj"));
        Files.createDirectories(project.resolve("Test Suites"));
        Files.writeString(project.resolve("Test Suites/Smoke.ts"), "Test Cases/Login\n");
        System.setProperty("eclipse.launcher.name", "katalonc");
        // Other tests may already have added refusals, so only the growth of this list is
        // asserted, never its absolute size.
        List<String> refused = PlatformFixture.server.getRefusedActivations();

        assertEquals(2, consoleMain.launch(new String[] { "-projectPath=" + project,
                "-testSuitePath=Test Suites/Smoke", "-apiKey=" + PlatformFixture.API_KEY }));
        List<String> now = PlatformFixture.server.getRefusedActivations();
        assertEquals(refused.size() + 1, now.size());
        assertTrue(now.get(now.size() - 1).contains("(ENGINE "), now.get(now.size() - 1));
        // No Reports folder shows that no execution started.
        assertFalse(Files.exists(project.resolve("Reports")));

        // The malformed key must fail without a new refusal being recorded on the server.
        assertEquals(2, consoleMain.launch(new String[] { "-projectPath=" + project,
                "-testSuitePath=Test Suites/Smoke", "-apiKey=not-a-key" }));
        assertEquals(now.size(), PlatformFixture.server.getRefusedActivations().size());
    }
}
