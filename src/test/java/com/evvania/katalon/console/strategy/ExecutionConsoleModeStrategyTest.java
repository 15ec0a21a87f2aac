/*
 * Runs suites through ExecutionConsoleModeStrategy in a real engine process and reads the results
 * back from the execution log of the newest launcher. One static project holds three suites: Smoke
 * with a passing and a failing test case around a "#" line, Slow whose script sleeps for a minute,
 * and Login. All tests share the LauncherManager singleton, so lastReportFolder relies on the
 * newest launcher belonging to the test that just ran. The driver test points driver downloads at
 * a local server through a system property. The stop test launches on another thread, polls until
 * the script has printed, then stops the console process.
 */
package com.evvania.katalon.console.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvania.katalon.application.ApplicationBootstrap;
import com.evvania.katalon.console.application.ConsoleApplication;
import com.evvania.katalon.console.application.ConsoleMain;
import com.evvania.katalon.console.entity.ConsoleLauncherEntity;
import com.evvania.katalon.core.logging.model.ILogRecord;
import com.evvania.katalon.core.logging.model.TestSuiteLogRecord;
import com.evvania.katalon.core.reporting.ReportWriterUtil;
import com.evvania.katalon.execution.launcher.ConsoleLauncher;
import com.evvania.katalon.execution.launcher.manager.LauncherManager;
import com.evvania.katalon.execution.webui.configuration.WebDriverManagerRunConfiguration;
import com.evvania.katalon.execution.webui.driver.SeleniumWebDriverProvider;
import com.evvania.katalon.execution.webui.driver.WebDriverUpdateManager;
import com.evvania.katalon.preferences.internal.PreferenceStoreManager;
import com.katalon.settings.domain.registry.stores.ArgumentSettingStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.drivers.DriverServer;

/**
 * The run behind the licence check: a real engine process writes the log that the report parser reads.
 */
class ExecutionConsoleModeStrategyTest {

    @TempDir
    static Path project;

    static ConsoleMain consoleMain;

    static ExecutionConsoleModeStrategy strategy;

    @BeforeAll
    static void start() throws Exception {
        consoleMain = ConsoleApplication.start();
        strategy = ContextInjectionFactory.make(ExecutionConsoleModeStrategy.class,
                ApplicationBootstrap.getServiceContext());
        Files.createFile(project.resolve("demo.prj"));
        Files.createDirectories(project.resolve("Test Suites"));
        // The "# skipped" line sits between the two entries, and runsTheSuiteInTheEngine expects
        // exactly two results, Login then Math.
        Files.writeString(project.resolve("Test Suites/Smoke.ts"), "Test Cases/Login\n# skipped\nTest Cases/Math\n");
        Files.writeString(project.resolve("Test Suites/Slow.ts"), "Test Cases/Wait\n");
        Files.writeString(project.resolve("Test Suites/Login.ts"), "Test Cases/Login\n");
        script("Login", "println 'opening the page'\nassert 'user'.size() == 4");
        script("Math", "def x = 2 + 2\nassert x == 5 : 'arithmetic'");
        // The sleep far outlasts the polling window and the wait in stopEndsEveryLauncher, so the
        // test case is still running when it is stopped.
        script("Wait", "println 'waiting'\nThread.sleep(60000)");
    }

    private static void script(String testCase, String code) throws Exception {
        Files.writeString(Files.createDirectories(project.resolve("Scripts/" + testCase)).resolve("Script1.groovy"),
                code);
    }

    private static Path lastReportFolder() {
        List<ConsoleLauncher> launchers = LauncherManager.getInstance().getSortedLaunchers();
        return launchers.get(launchers.size() - 1).getReportFolder().toPath();
    }

    private static TestSuiteLogRecord lastReport() throws Exception {
        return ReportWriterUtil.parseTestSuiteLog(lastReportFolder().toString());
    }

    /**
     * Returns false once no launcher runs, which ends the polling early if the run already
     * finished or never started; otherwise it returns true only after the log shows the Slow
     * script's println output.
     */
    private static boolean isWaiting() throws Exception {
        if (!LauncherManager.getInstance().isAnyLauncherRunning()) {
            return false;
        }
        Path log = lastReportFolder().resolve("execution.log");
        return Files.exists(log) && Files.readString(log).contains("waiting");
    }

    @Test
    void runsTheSuiteInTheEngine() throws Exception {
        int exitCode = strategy.launch(new ConsoleLauncherEntity(new String[0]), project.toString(),
                "Test Suites/Smoke");

        // One of the two test cases fails, and the run is expected to return 1; the Login-only run
        // below expects 0.
        assertEquals(1, exitCode);
        ILogRecord[] testCases = lastReport().filterFinalTestCasesResult();
        assertEquals(2, testCases.length);
        assertEquals("PASSED", testCases[0].getStatus().getStatusValue().name());
        // Login's first child record is the line its script printed.
        assertEquals("opening the page", testCases[0].getChildRecords().get(0).getMessage());
        assertEquals("FAILED", testCases[1].getStatus().getStatusValue().name());
        assertTrue(testCases[1].getMessage().startsWith("arithmetic"));
    }

    @Test
    void configOptionUpdatesTheDriverForTheRun() throws Exception {
        DriverServer drivers = DriverServer.start(0);
        System.setProperty(WebDriverManagerRunConfiguration.DRIVER_SERVER_URL_PROPERTY, drivers.getBaseUrl());
        // Deleting the temporary gecko driver and clearing the cache means the file exists
        // afterwards only if this run downloaded it.
        Path tempGecko = Paths.get(SeleniumWebDriverProvider.getTempGeckoDriverPath());
        Files.deleteIfExists(tempGecko);
        WebDriverUpdateManager.getInstance().clearCache();
        // With the stored preference false, only the -webui.autoUpdateDrivers=true option after
        // --config can turn the update on.
        PreferenceStoreManager.getPreferenceStore("com.evvania.katalon.core.webui").setValue("webui.autoUpdateDrivers",
                false);
        try {
            ConsoleLauncherEntity entity = new ConsoleLauncherEntity(
                    new String[] { "-browserType=FIREFOX_DRIVER", "--config", "-webui.autoUpdateDrivers=true" });
            // as ConsoleMain.launch publishes the options before the strategy runs
            ArgumentSettingStore.getInstance().setOptions(entity.getOptions());

            assertEquals(0, strategy.launch(entity, project.toString(), "Test Suites/Login"));
            assertTrue(Files.exists(tempGecko));
        } finally {
            // Cleared in finally so later tests see no leftover options, cached drivers, running
            // server or property.
            ArgumentSettingStore.getInstance().setOptions(null);
            WebDriverUpdateManager.getInstance().clearCache();
            drivers.stop();
            System.clearProperty(WebDriverManagerRunConfiguration.DRIVER_SERVER_URL_PROPERTY);
        }
    }

    @Test
    void stopEndsEveryLauncher() throws Exception {
        // The run goes to the common pool so this thread is free to poll and then stop it; checked
        // exceptions are wrapped because the supplier cannot throw them.
        CompletableFuture<Integer> run = CompletableFuture.supplyAsync(() -> {
            try {
                return strategy.launch(new ConsoleLauncherEntity(new String[0]), project.toString(),
                        "Test Suites/Slow");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Polls at most 300 times at 100 ms, about 30 seconds, before stopping regardless.
        for (int i = 0; i < 300 && !isWaiting(); i++) {
            Thread.sleep(100);
        }

        consoleMain.stopConsoleProcess();

        assertFalse(LauncherManager.getInstance().isAnyLauncherRunning());
        // The interrupted run has up to 10 seconds to return, and any nonzero exit code is
        // accepted.
        assertTrue(run.get(10, TimeUnit.SECONDS) != 0);
        // The Wait test case, cut off mid-sleep, is expected to be recorded as INCOMPLETE.
        assertEquals("INCOMPLETE", lastReport().filterFinalTestCasesResult()[0].getStatus().getStatusValue().name());
        // After removing terminated launchers the list must be empty, which shows that none was
        // left running.
        LauncherManager.getInstance().removeAllTerminated();
        assertTrue(LauncherManager.getInstance().getSortedLaunchers().isEmpty());
    }
}
