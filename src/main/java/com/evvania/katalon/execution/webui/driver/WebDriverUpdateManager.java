/*
 * Resolves, and may update, the file path of the Chrome, Edge Chromium or Gecko web driver through
 * one shared instance. Each public getter calls getDriverPath, which caches one path per driver
 * type and uses a lock per type, so only one thread at a time resolves a given type.
 * buildDriverPath starts from the provider's default path and returns it unchanged unless
 * auto-update is enabled in the preference store and the application runs in console mode. If
 * updating is allowed, performDriverUpdate compares versions and prefers a newer driver already in
 * the temp directory. It may also end browser and driver processes of that kind and download a
 * fresh driver into the temp directory. clearCache makes the next request resolve again.
 */
package com.evvania.katalon.execution.webui.driver;

import com.evvania.katalon.core.model.RunningMode;
import com.evvania.katalon.core.util.ApplicationRunningMode;
import com.evvania.katalon.core.webui.driver.WebUIDriverType;
import com.evvania.katalon.execution.webui.configuration.WebDriverManagerRunConfiguration;
import com.evvania.katalon.execution.webui.enums.BrowserType;
import com.evvania.katalon.execution.webui.util.BrowserUtil;
import com.evvania.katalon.execution.webui.util.ProcessUtil;
import com.evvania.katalon.logging.LogUtil;
import com.evvania.katalon.preferences.internal.PreferenceStoreManager;
import com.evvania.katalon.preferences.internal.ScopedPreferenceStore;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Singleton whose only mutable state is the two concurrent maps below, shared by every caller of
 * the public getters.
 */
public class WebDriverUpdateManager {

    /**
     * Created eagerly when the class loads, and the private constructor blocks other instances, so
     * all callers share the same locks and cache.
     */
    private static final WebDriverUpdateManager INSTANCE = new WebDriverUpdateManager();

    /**
     * Locks are created lazily, one per driver type, and are never removed. Chrome and Gecko can
     * therefore resolve in parallel while two Chrome requests wait on each other.
     */
    private final ConcurrentHashMap<WebUIDriverType, ReentrantLock> driverLocks = new ConcurrentHashMap<>();

    /**
     * Holds the resolved path per driver type until clearCache. A value can be an empty string
     * when the provider threw an IOException, and that is cached like any other path.
     */
    private final ConcurrentHashMap<WebUIDriverType, String> cachedDriverPaths = new ConcurrentHashMap<>();

    private WebDriverUpdateManager() {

    }

    public static WebDriverUpdateManager getInstance() {
        return INSTANCE;
    }

    private ReentrantLock getLockForDriver(WebUIDriverType driverType) {
        // computeIfAbsent is atomic on ConcurrentHashMap, so racing threads receive the same lock
        // object. A separate get-then-put could hand them different locks and let both resolve and
        // download.
        return driverLocks.computeIfAbsent(driverType, k -> new ReentrantLock());
    }

    /**
     * The first check skips locking once a path is cached. The second check, under the lock, stops
     * a thread that waited from resolving and downloading a second time. Whatever buildDriverPath
     * returns is cached, including an empty string, unless the resolution was interrupted.
     */
    private String getDriverPath(WebUIDriverType driverType) {
        ReentrantLock lock = getLockForDriver(driverType);

        // Check if we already have a cached path
        String cachedPath = cachedDriverPaths.get(driverType);
        if (cachedPath != null) {
            return cachedPath;
        }

        lock.lock();
        try {
            // Double-check after acquiring lock
            cachedPath = cachedDriverPaths.get(driverType);
            if (cachedPath != null) {
                return cachedPath;
            }

            // Perform the actual driver path resolution
            String driverPath = buildDriverPath(driverType);

            // Cache the result unless resolution was interrupted
            if (!Thread.currentThread().isInterrupted()) {
                // downloadDriver re-sets the interrupt flag after an interrupted download, and
                // isInterrupted does not clear it. When the flag is set, the path, which may still
                // be the old default, is not cached, and a later call tries again.
                cachedDriverPaths.put(driverType, driverPath);
            }

            return driverPath;
        } finally {
            // Unlocking in finally means an exception from buildDriverPath, such as the
            // IllegalArgumentException from getDriverConfig, cannot leave the lock held and block
            // every later request for that type.
            lock.unlock();
        }
    }

    /**
     * Resolves the driver path, updating the driver when allowed.
     */
    private String buildDriverPath(WebUIDriverType driverType) {
        // An unsupported type fails here, before any path is read or process touched. The
        // exception passes through getDriverPath to the caller.
        DriverConfig config = getDriverConfig(driverType);

        String driverPath = getInitialDriverPath(config);

        // When updating is not allowed, the default path is returned and then cached with no
        // version checks and no download.
        if (!isUpdateDriverAllowed()) {
            printDriverNotUpdatedMessage(driverPath, config.driverName);
            return driverPath;
        }

        return performDriverUpdate(driverPath, config);
    }

    /**
     * Returns the driver-specific settings for the given driver type.
     */
    private DriverConfig getDriverConfig(WebUIDriverType driverType) {
        // browserName is used both in messages and, in performDriverUpdate, to choose the Gecko
        // branch. hasBrowserVersion decides whether major or minor versions are compared.
        switch (driverType) {
            case FIREFOX_DRIVER:
                // Gecko has no browser type and hasBrowserVersion is false, because its update
                // decision compares against the latest release, not the installed browser.
                return new DriverConfig(driverType, null, "Gecko", "Gecko driver", false);
            case CHROME_DRIVER:
                return new DriverConfig(driverType, BrowserType.CHROME, "Chrome", "chromedriver", true);
            case EDGE_CHROMIUM_DRIVER:
                return new DriverConfig(driverType, BrowserType.EDGE_CHROMIUM, "Edge Chromium", "Edge Chromium driver",
                        true);
            default:
                throw new IllegalArgumentException("Unsupported driver type: " + driverType);
        }
    }

    /**
     * Gets the initial driver path using the appropriate Selenium provider method.
     */
    private String getInitialDriverPath(DriverConfig config) {
        // If the provider throws IOException, the error is printed and logged and an empty string
        // becomes the path, which the caller returns and caches.
        try {
            switch (config.driverType) {
                case FIREFOX_DRIVER:
                    return SeleniumWebDriverProvider.getGeckoDriverPath();
                case CHROME_DRIVER:
                    return SeleniumWebDriverProvider.getChromeDriverPath();
                case EDGE_CHROMIUM_DRIVER:
                    return SeleniumWebDriverProvider.getEdgeChromiumDriverPath();
                default:
                    return "";
            }
        } catch (IOException ex) {
            LogUtil.printAndLogError(ex);
            return "";
        }
    }

    /**
     * Gets the temporary driver path for comparison.
     */
    private String getTempDriverPath(DriverConfig config) {
        // An empty result means no temp path is known. checkTempDriver and downloadDriver both
        // test isEmpty before using it. Unlike getInitialDriverPath, the error is only logged, not
        // printed.
        try {
            switch (config.driverType) {
                case FIREFOX_DRIVER:
                    return SeleniumWebDriverProvider.getTempGeckoDriverPath();
                case CHROME_DRIVER:
                    return SeleniumWebDriverProvider.getTempChromeDriverPath();
                case EDGE_CHROMIUM_DRIVER:
                    return SeleniumWebDriverProvider.getTempEdgeChromiumDriverPath();
                default:
                    return "";
            }
        } catch (IOException ex) {
            LogUtil.logError(ex);
            return "";
        }
    }

    /**
     * Terminates the browser and driver processes for the configured driver type.
     */
    private void terminateProcesses(DriverConfig config) {
        // The browser processes are ended before the driver processes, with the current process
        // handle passed to each ProcessUtil call.
        ProcessHandle currentProcess = ProcessHandle.current();
        switch (config.driverType) {
            case FIREFOX_DRIVER:
                ProcessUtil.terminateFirefoxBrowsers(currentProcess);
                ProcessUtil.terminateGeckoDrivers(currentProcess);
                break;
            case CHROME_DRIVER:
                ProcessUtil.terminateChromeBrowsers(currentProcess);
                ProcessUtil.terminateChromeDrivers(currentProcess);
                break;
            case EDGE_CHROMIUM_DRIVER:
                ProcessUtil.terminateMsedgeBrowsers(currentProcess);
                ProcessUtil.terminateMsedgeDrivers(currentProcess);
                break;
            default:
                break;
        }
    }

    /**
     * Unified driver update logic for all driver types.
     */
    private String performDriverUpdate(String driverPath, DriverConfig config) {
        LogUtil.printOutputLine("--------------------------------------------------------------------------------");

        // Get browser version (if applicable)
        String browserVersion = config.hasBrowserVersion ? BrowserUtil.getBrowserVersion(config.browserType) : null;

        if (config.hasBrowserVersion) {
            printBrowserVersion(browserVersion, config.browserName);
        }

        // Get current driver version
        String driverVersion = BrowserUtil.getWebDriverVersion(driverPath);

        // Check for newer version in temp directory
        String updatedPath = checkTempDriver(driverPath, driverVersion, config);
        if (updatedPath != null) {
            driverPath = updatedPath;
            driverVersion = BrowserUtil.getWebDriverVersion(driverPath);
        }

        if (driverVersion != null) {
            LogUtil.printOutputLine(config.browserName + " driver version: " + driverVersion);
        }

        // Determine if driver needs updating
        if (config.browserName.equals("Gecko")) {
            // Special handling for Gecko driver (always compare with latest release)
            driverPath = handleGeckoDriverSpecialCase(driverPath, driverVersion, config);
        } else if (shouldDownloadDriver(browserVersion, driverVersion, config.hasBrowserVersion)) {
            // downloadDriver returns the path it was given if the download fails or no file
            // appears in the temp directory.
            driverPath = downloadDriver(driverPath, config);
        } else {
            LogUtil.printOutputLine("Using existing " + config.browserName + " driver version. Skipping download of a new version.");
        }

        LogUtil.printOutputLine(config.browserName + " driver is located at: " + driverPath);
        LogUtil.printOutputLine("--------------------------------------------------------------------------------");

        return driverPath;
    }

    /**
     * Prints browser version information.
     */
    private void printBrowserVersion(String browserVersion, String browserName) {
        if (browserVersion != null) {
            LogUtil.printOutputLine(browserName + " browser version: " + browserVersion);
        } else {
            LogUtil.logError("Cannot detect " + browserName + " browser version.");
        }
    }

    /**
     * Checks if a newer driver exists in the temp directory.
     */
    private String checkTempDriver(String driverPath, String driverVersion, DriverConfig config) {
        String tempWebDriverPath = getTempDriverPath(config);
        if (tempWebDriverPath.isEmpty()) {
            return null;
        }

        File tempWebDriverFile = new File(tempWebDriverPath);
        if (tempWebDriverFile.exists()) {
            String tempDriverVersion = BrowserUtil.getWebDriverVersion(tempWebDriverPath);

            // Chrome and Edge compare major versions and Gecko compares minor versions. For
            // example, if the current driver yields 120 and the temp driver 121, the temp path is
            // returned.
            int currentVersion = config.hasBrowserVersion
                                                          ? BrowserUtil.getMajorVersion(driverVersion)
                                                          : BrowserUtil.getMinorVersion(driverVersion);
            int tempVersion = config.hasBrowserVersion ? BrowserUtil.getMajorVersion(tempDriverVersion)
                                                                 : BrowserUtil.getMinorVersion(tempDriverVersion);

            // The comparison is strict, so a temp driver with an equal or lower version is ignored
            // and null keeps the current path.
            if (tempVersion > currentVersion) {
                return tempWebDriverPath;
            }
        }
        return null;
    }

    /**
     * Handles special case for Gecko driver that uses latest release comparison.
     */
    private String handleGeckoDriverSpecialCase(String driverPath, String driverVersion, DriverConfig config) {
        if (driverVersion != null) {
            // If the current version is unknown, or the latest release cannot be found, the code
            // goes on to download.
            String latestDriver = BrowserUtil.getLatestGeckodriverVersion();
            if (latestDriver != null
                    && BrowserUtil.getMinorVersion(driverVersion) == BrowserUtil.getMinorVersion(latestDriver)) {
                LogUtil.printOutputLine(
                        "The existing Gecko driver is up to date. Skipping download of a new version.");
                LogUtil.printOutputLine("Gecko driver is located at: " + driverPath);
                LogUtil.printOutputLine(
                        "--------------------------------------------------------------------------------");
                return driverPath;
            }
        }
        return downloadDriver(driverPath, config);
    }

    /**
     * Determines if a driver download is needed based on version comparison.
     */
    private boolean shouldDownloadDriver(String browserVersion, String driverVersion, boolean hasBrowserVersion) {
        // Without a browser version there is nothing to match the driver against, so no download
        // is requested.
        if (!hasBrowserVersion) {
            return false;
        }

        // A download happens when either version is unknown or the majors differ. For example,
        // browser 121 with driver 120 downloads, while 120 with 120 keeps the existing driver.
        if (browserVersion != null && driverVersion != null
                && BrowserUtil.getMajorVersion(browserVersion) == BrowserUtil.getMajorVersion(driverVersion)) {
            return false;
        }

        return true;
    }

    /**
     * Downloads the appropriate driver version.
     */
    private String downloadDriver(String driverPath, DriverConfig config) {
        WebDriverManagerRunConfiguration webDriverManagerRunConfiguration = new WebDriverManagerRunConfiguration();

        try {
            ProcessHandle currentProcess = ProcessHandle.current();
            ProcessUtil.dumpChildProcesses(currentProcess, 0);

            LogUtil.printOutputLine("Terminate all " + config.browserName.toLowerCase() + " browser and driver processes" + (config.browserName.equals("Chrome") ? "." : ""));

            // Browser-specific process termination
            terminateProcesses(config);

            LogUtil.printOutputLine("Start to download the " + config.browserName + " driver");
            // The download targets the temp driver directory, which is where getTempDriverPath
            // looks right after.
            webDriverManagerRunConfiguration.downloadDriver(config.driverType, SeleniumWebDriverProvider.getTempDriverDirectory());

            String tempDriverPath = getTempDriverPath(config);
            // The path switches only if the temp file exists. Otherwise the original path is
            // returned even though a download ran.
            if (!tempDriverPath.isEmpty() && new File(tempDriverPath).exists()) {
                driverPath = tempDriverPath;
                String driverVersion = BrowserUtil.getWebDriverVersion(driverPath);
                LogUtil.printOutputLine("Updated " + config.browserName + " driver version: " + driverVersion);
            }
        } catch (InterruptedException | IOException e) {
            LogUtil.printOutputLine("Download the " + config.browserName + " driver failed");
            LogUtil.logError(e);
            if (e instanceof InterruptedException) {
                // Catching InterruptedException clears the thread's flag. Setting it again lets
                // getDriverPath see the interruption and skip caching.
                Thread.currentThread().interrupt();
            }
        }

        return driverPath;
    }

    /**
     * Gets the Chrome driver path using thread-safe resolution.
     * 
     * @return the Chrome driver path
     */
    public String getChromeDriverPath() {
        return getDriverPath(WebUIDriverType.CHROME_DRIVER);
    }

    /**
     * Gets the Edge Chromium driver path using thread-safe resolution.
     * 
     * @return the Edge Chromium driver path
     */
    public String getEdgeChromiumDriverPath() {
        return getDriverPath(WebUIDriverType.EDGE_CHROMIUM_DRIVER);
    }

    /**
     * Gets the Gecko driver path using thread-safe resolution.
     * 
     * @return the Gecko driver path
     */
    public String getGeckoDriverPath() {
        return getDriverPath(WebUIDriverType.FIREFOX_DRIVER);
    }

    /**
     * Both conditions are required: outside console mode the driver is never updated, whatever the
     * preference says.
     */
    private boolean isUpdateDriverAllowed() {
        ScopedPreferenceStore store = PreferenceStoreManager
                .getPreferenceStore("com.evvania.katalon.core.webui");

        if (store.getBoolean("webui.autoUpdateDrivers")
                && ApplicationRunningMode.get() == RunningMode.CONSOLE) {
            return true;
        }

        return false;
    }

    private void printDriverNotUpdatedMessage(String driverPath, String driverName) {
        // The suggested command-line option is built from the same preference key that
        // isUpdateDriverAllowed reads.
        LogUtil.printOutputLine(String.format(
                "%s is located at default location: %s. In case your browser is updated to a newer version, please use this command to update driver: --config -%s=true",
                driverName, driverPath, "webui.autoUpdateDrivers"));
    }

    /**
     * Clears the driver path cache. After calling this, the next driver path request will trigger a fresh lookup and
     * update check.
     */
    public void clearCache() {
        // Only paths are cleared and locks are kept. A resolution already in progress still stores
        // its result after this call returns.
        cachedDriverPaths.clear();
    }

    /**
     * Holder class for driver configuration settings.
     */
    private static class DriverConfig {
        final WebUIDriverType driverType;
        final BrowserType browserType;
        final String browserName;
        final String driverName;
        final boolean hasBrowserVersion;

        DriverConfig(WebUIDriverType driverType, BrowserType browserType, String browserName,
                String driverName, boolean hasBrowserVersion) {
            this.driverType = driverType;
            this.browserType = browserType;
            this.browserName = browserName;
            this.driverName = driverName;
            this.hasBrowserVersion = hasBrowserVersion;
        }
    }
}
