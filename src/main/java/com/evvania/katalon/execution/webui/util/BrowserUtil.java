package com.evvania.katalon.execution.webui.util;

import com.evvania.katalon.execution.webui.configuration.WebDriverManagerRunConfiguration;
import com.evvania.katalon.execution.webui.enums.BrowserType;
import com.evvania.katalon.logging.LogUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;

/**
 * Versions of the local browsers and of driver executables, read from what they print.
 */
public class BrowserUtil {

    private static final Pattern VERSION_PATTERN = Pattern.compile("\\d+(\\.\\d+)+");

    private BrowserUtil() {
    }

    /**
     * The installed browser's version, e.g. "121.0.6167.85"; null when it is not installed.
     */
    public static String getBrowserVersion(BrowserType browserType) {
        if (SystemUtils.IS_OS_WINDOWS) {
            String key = browserType == BrowserType.CHROME ? "HKCU\\Software\\Google\\Chrome\\BLBeacon"
                    : "HKCU\\Software\\Microsoft\\Edge\\BLBeacon";
            return readVersion("reg", "query", key, "/v", "version");
        }
        if (SystemUtils.IS_OS_MAC) {
            return readVersion(browserType == BrowserType.CHROME
                    ? "/Applications/Google Chrome.app/Contents/MacOS/Google Chrome"
                    : "/Applications/Microsoft Edge.app/Contents/MacOS/Microsoft Edge", "--version");
        }
        return readVersion(browserType == BrowserType.CHROME ? "google-chrome" : "microsoft-edge", "--version");
    }

    /**
     * The version the driver executable prints, e.g. "0.34.0" for geckodriver; null when there is none.
     */
    public static String getWebDriverVersion(String driverPath) {
        if (driverPath == null || !new File(driverPath).isFile()) {
            return null;
        }
        return readVersion(driverPath, "--version");
    }

    /**
     * The first number of the version, e.g. 121 for "121.0.6167.85"; -1 when it is unknown.
     */
    public static int getMajorVersion(String version) {
        return getVersionPart(version, 0);
    }

    /**
     * The second number of the version, e.g. 34 for "0.34.0"; -1 when it is unknown.
     */
    public static int getMinorVersion(String version) {
        return getVersionPart(version, 1);
    }

    /**
     * The newest geckodriver the driver server has; null when it cannot be asked.
     */
    public static String getLatestGeckodriverVersion() {
        try {
            return new WebDriverManagerRunConfiguration().getLatestVersion("geckodriver", -1);
        } catch (IOException | InterruptedException e) {
            LogUtil.logError(e);
            return null;
        }
    }

    private static int getVersionPart(String version, int index) {
        if (version == null) {
            return -1;
        }
        String[] parts = version.split("\\.");
        try {
            return parts.length > index ? Integer.parseInt(parts[index].trim()) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String readVersion(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return null;
            }
            Matcher matcher = VERSION_PATTERN.matcher(output);
            return process.exitValue() == 0 && matcher.find() ? matcher.group() : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
