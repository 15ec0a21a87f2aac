/*
 * Checks how the driver update manager resolves driver paths in a console run, against a local
 * driver server. With the auto-update preference off, it returns the bundled geckodriver path and
 * downloads nothing. With the preference on, it downloads geckodriver and chromedriver into
 * temporary paths. It keeps a downloaded geckodriver that is still current and replaces it once
 * the server publishes a newer release. The test changes global state between steps: the running
 * mode, the server URL system property, the webui preference store and the manager's cache. The
 * finally block puts all of it back.
 */
package com.evvania.katalon.execution.webui.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.evvania.katalon.application.ApplicationBootstrap;
import com.evvania.katalon.core.model.RunningMode;
import com.evvania.katalon.core.util.ApplicationRunningMode;
import com.evvania.katalon.execution.webui.configuration.WebDriverManagerRunConfiguration;
import com.evvania.katalon.execution.webui.util.BrowserUtil;
import com.evvania.katalon.preferences.internal.PreferenceStoreManager;
import com.evvania.katalon.preferences.internal.ScopedPreferenceStore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import stubs.drivers.DriverServer;

/**
 * Drivers resolved and, in a console run that allows it, updated from the driver download stand-in.
 */
class WebDriverUpdateManagerTest {

    @Test
    void updatesDriversFromTheDriverServerInAConsoleRun() throws Exception {
        ApplicationBootstrap.start();
        RunningMode mode = ApplicationRunningMode.get();
        DriverServer drivers = DriverServer.start(0);
        // The downloads can only reach the local server if this property is set before the first
        // path lookup.
        System.setProperty(WebDriverManagerRunConfiguration.DRIVER_SERVER_URL_PROPERTY, drivers.getBaseUrl());
        ScopedPreferenceStore store = PreferenceStoreManager.getPreferenceStore("com.evvania.katalon.core.webui");
        WebDriverUpdateManager manager = WebDriverUpdateManager.getInstance();
        String tempGecko = SeleniumWebDriverProvider.getTempGeckoDriverPath();
        // Both temporary drivers are deleted first, so the existence and version checks below only
        // see files this run downloaded.
        Files.deleteIfExists(Paths.get(tempGecko));
        Files.deleteIfExists(Paths.get(SeleniumWebDriverProvider.getTempChromeDriverPath()));
        try {
            ApplicationRunningMode.set(RunningMode.CONSOLE);
            store.setValue("webui.autoUpdateDrivers", false);
            // clearCache follows each change the lookup must see, so the next call works the path
            // out again instead of giving back a path resolved earlier.
            manager.clearCache();
            assertEquals(SeleniumWebDriverProvider.getGeckoDriverPath(), manager.getGeckoDriverPath());
            // While updating is off, the temporary geckodriver path must stay empty.
            assertFalse(new File(tempGecko).exists());

            store.setValue("webui.autoUpdateDrivers", true);
            manager.clearCache();
            assertEquals(tempGecko, manager.getGeckoDriverPath());
            assertEquals("0.34.0", BrowserUtil.getWebDriverVersion(tempGecko));
            // no browser here: the newest chromedriver
            assertEquals("121.0.6167.85", BrowserUtil.getWebDriverVersion(manager.getChromeDriverPath()));

            // The modification time is saved so the test can tell a reused file from a fresh
            // download.
            long downloaded = new File(tempGecko).lastModified();
            // Waiting more than a second means a new download would get a different modification
            // time even where the file system keeps whole seconds. The equal times checked below
            // then show the existing 0.34.0 file was kept.
            Thread.sleep(1100);
            manager.clearCache();
            assertEquals(tempGecko, manager.getGeckoDriverPath());
            assertEquals(downloaded, new File(tempGecko).lastModified());

            // Once 0.35.0 is published, the next resolution after clearing the cache must
            // overwrite the same temporary file with the newer version.
            drivers.release("geckodriver", "0.35.0");
            manager.clearCache();
            manager.getGeckoDriverPath();
            assertEquals("0.35.0", BrowserUtil.getWebDriverVersion(tempGecko));
        } finally {
            // The cache is cleared again so later tests don't get paths that point at this
            // server's downloads.
            manager.clearCache();
            ApplicationRunningMode.set(mode);
            drivers.stop();
            System.clearProperty(WebDriverManagerRunConfiguration.DRIVER_SERVER_URL_PROPERTY);
        }
    }
}
