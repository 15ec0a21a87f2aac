/*
 * Downloads a driver executable from the driver server. The driver's name comes from its type. For
 * Chrome and Edge the newest version for the installed browser's major version is looked up; for
 * Firefox, or when no browser version is found, the newest version overall is used. That version's
 * zip for this platform is fetched and unpacked into the given folder. Every file in it is marked
 * executable. All requests go through get, which takes the server from a system property or a
 * default, drops a trailing slash and turns any non-200 answer into an IOException.
 */
package com.evvania.katalon.execution.webui.configuration;

import com.evvania.katalon.core.webui.driver.WebUIDriverType;
import com.evvania.katalon.execution.webui.driver.SeleniumWebDriverProvider;
import com.evvania.katalon.execution.webui.enums.BrowserType;
import com.evvania.katalon.execution.webui.util.BrowserUtil;
import com.evvania.katalon.logging.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Downloads the driver executable a local browser needs from the driver server (-DwebDriverServerUrl): the newest
 * driver of the browser's major version, or the newest one when the browser's version is unknown (always for
 * geckodriver). The server answers GET /&lt;driver&gt;/latest[/&lt;major&gt;] with a version and GET
 * /&lt;driver&gt;/&lt;version&gt;/&lt;driver&gt;-&lt;platform&gt;.zip with the executable.
 */
public class WebDriverManagerRunConfiguration {

    public static final String DRIVER_SERVER_URL_PROPERTY = "webDriverServerUrl";

    private static final String DEFAULT_DRIVER_SERVER_URL = "https://drivers.vendor.example";

    /**
     * One client per instance; Redirect.NORMAL follows redirects except from HTTPS to HTTP.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    /**
     * Puts the driver executable of the type into the folder.
     */
    public void downloadDriver(WebUIDriverType driverType, String driverDirectory)
            throws InterruptedException, IOException {
        // Runs first, so an unsupported driver type throws before any browser is queried or
        // request sent.
        String driver = getDriverName(driverType);
        // Stays -1 for Firefox; for Chrome and Edge it becomes -1 too when the browser is not
        // found, since getBrowserVersion then gives null, so getLatestVersion asks for the newest
        // version without a major.
        int browserMajorVersion = -1;
        if (driverType != WebUIDriverType.FIREFOX_DRIVER) {
            browserMajorVersion = BrowserUtil.getMajorVersion(BrowserUtil.getBrowserVersion(
                    driverType == WebUIDriverType.CHROME_DRIVER ? BrowserType.CHROME : BrowserType.EDGE_CHROMIUM));
        }
        String version = getLatestVersion(driver, browserMajorVersion);
        // On Windows with version 121.0.6167.85 this asks for
        // chromedriver/121.0.6167.85/chromedriver-win32.zip.
        String archive = driver + "-" + SeleniumWebDriverProvider.getPlatformFolder() + ".zip";
        byte[] zip = get(driver + "/" + version + "/" + archive, HttpResponse.BodyHandlers.ofByteArray());
        Path folder = Files.createDirectories(Paths.get(driverDirectory));
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (entry.isDirectory()) {
                    continue;
                }
                // Only each entry's file name is kept, so an entry such as
                // chromedriver-linux64/chromedriver lands directly in the folder; a later entry of
                // the same name replaces an earlier one.
                Path target = folder.resolve(Paths.get(entry.getName()).getFileName().toString());
                // Copies from the zip stream only up to the end of the current entry, which is why
                // the same stream serves every entry.
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                target.toFile().setExecutable(true);
            }
        }
        LogUtil.printOutputLine("Downloaded " + driver + " " + version + " into " + driverDirectory);
    }

    /**
     * The newest version of the driver, of the browser's major version unless it is -1.
     */
    public String getLatestVersion(String driver, int browserMajorVersion) throws IOException, InterruptedException {
        // Example: a browser major of 121 asks chromedriver/latest/121, -1 asks
        // chromedriver/latest; trim drops the line break the answer may end with.
        return get(driver + "/latest" + (browserMajorVersion < 0 ? "" : "/" + browserMajorVersion),
                HttpResponse.BodyHandlers.ofString()).trim();
    }

    private <T> T get(String path, HttpResponse.BodyHandler<T> bodyHandler) throws IOException, InterruptedException {
        String server = StringUtils.removeEnd(
                System.getProperty(DRIVER_SERVER_URL_PROPERTY, DEFAULT_DRIVER_SERVER_URL), "/");
        HttpResponse<T> response = httpClient.send(HttpRequest.newBuilder(URI.create(server + "/" + path)).build(),
                bodyHandler);
        // Redirects are already followed here, so only the final status is checked.
        if (response.statusCode() != 200) {
            throw new IOException("The driver server answered " + response.statusCode() + " to " + path);
        }
        return response.body();
    }

    private static String getDriverName(WebUIDriverType driverType) throws IOException {
        switch (driverType) {
            case CHROME_DRIVER:
                return "chromedriver";
            case FIREFOX_DRIVER:
                return "geckodriver";
            case EDGE_CHROMIUM_DRIVER:
                return "msedgedriver";
            default:
                // Any type without a driver executable here fails with an IOException naming it.
                throw new IOException("No driver executable for " + driverType);
        }
    }
}
