/*
 * Builds the paths of driver executables from a driver name, the platform and system properties.
 * Bundled drivers sit under user.dir/resources/drivers/<driver>_<platform>/. Downloaded ones sit
 * directly in <java.io.tmpdir>/katalon/drivers. On Windows the executable name gets ".exe". Every
 * path is canonical, which is why the methods can throw IOException. Nothing checks that the file
 * exists.
 */
package com.evvania.katalon.execution.webui.driver;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.SystemUtils;

/**
 * Where the driver executables are: those that come with the program, under its folder in
 * resources/drivers/&lt;driver&gt;_&lt;platform&gt;/, and the ones downloaded since, in the temporary driver folder.
 */
public class SeleniumWebDriverProvider {

    /**
     * Resolved against user.dir, the process's working directory, not the folder of the jar.
     */
    private static final String DRIVERS_FOLDER = "resources" + File.separator + "drivers";

    private static final String TEMP_DRIVERS_FOLDER = "katalon" + File.separator + "drivers";

    private SeleniumWebDriverProvider() {
    }

    public static String getChromeDriverPath() throws IOException {
        return getDriverPath("chromedriver");
    }

    public static String getGeckoDriverPath() throws IOException {
        return getDriverPath("geckodriver");
    }

    public static String getEdgeChromiumDriverPath() throws IOException {
        return getDriverPath("msedgedriver");
    }

    public static String getTempChromeDriverPath() throws IOException {
        return getTempDriverPath("chromedriver");
    }

    public static String getTempGeckoDriverPath() throws IOException {
        return getTempDriverPath("geckodriver");
    }

    public static String getTempEdgeChromiumDriverPath() throws IOException {
        return getTempDriverPath("msedgedriver");
    }

    public static String getTempDriverDirectory() throws IOException {
        // With java.io.tmpdir at /tmp this gives /tmp/katalon/drivers, after resolving any links
        // and "..".
        return new File(System.getProperty("java.io.tmpdir"), TEMP_DRIVERS_FOLDER).getCanonicalPath();
    }

    /**
     * linux64, mac64 or win32, as the folders of the drivers that come with the program are named.
     */
    public static String getPlatformFolder() {
        // Windows is checked before Mac, and any other system counts as linux64; the same value
        // names the zip that the driver download asks for.
        return SystemUtils.IS_OS_WINDOWS ? "win32" : SystemUtils.IS_OS_MAC ? "mac64" : "linux64";
    }

    private static String getDriverPath(String driver) throws IOException {
        File folder = new File(new File(System.getProperty("user.dir"), DRIVERS_FOLDER),
                driver + "_" + getPlatformFolder());
        // On Linux with user.dir /opt/app, chromedriver resolves to
        // /opt/app/resources/drivers/chromedriver_linux64/chromedriver.
        return new File(folder, getExecutableName(driver)).getCanonicalPath();
    }

    private static String getTempDriverPath(String driver) throws IOException {
        // Unlike bundled drivers, temp ones have no per-platform subfolder.
        return new File(getTempDriverDirectory(), getExecutableName(driver)).getCanonicalPath();
    }

    private static String getExecutableName(String driver) {
        return SystemUtils.IS_OS_WINDOWS ? driver + ".exe" : driver;
    }
}
