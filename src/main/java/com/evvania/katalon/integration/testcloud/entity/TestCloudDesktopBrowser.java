/*
 * Extends the base cloud target with a desktop browser. Its capabilities are the base map plus
 * browser name and version, and its display label adds the browser and OS labels in front of the
 * tunnel flag. osDisplayName and browserDisplayName feed only the label, and id is read only
 * through getId.
 */
package com.evvania.katalon.integration.testcloud.entity;

import com.evvania.katalon.integration.testcloud.constant.TestCloudStringConstants;

import java.util.Map;

/**
 * A desktop browser environment chosen for a cloud run.
 */
public class TestCloudDesktopBrowser extends TestCloudEntity {

    private int id;

    private String browserName;

    private String browserVersion;

    private String osDisplayName;

    private String browserDisplayName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setBrowserName(String browserName) {
        this.browserName = browserName;
    }

    public void setBrowserVersion(String browserVersion) {
        this.browserVersion = browserVersion;
    }

    public void setOsDisplayName(String osDisplayName) {
        this.osDisplayName = osDisplayName;
    }

    public void setBrowserDisplayName(String browserDisplayName) {
        this.browserDisplayName = browserDisplayName;
    }

    @Override
    public Map<String, Object> toDesireCapabilitiesMap() {
        // Starting from the base map keeps the platform and tunnel entries; the browser keys are
        // added next to them, and a null name or version is stored as null.
        Map<String, Object> desiredCapabilities = super.toDesireCapabilitiesMap();
        desiredCapabilities.put(TestCloudStringConstants.CAPABILITY_BROWSER_NAME, browserName);
        desiredCapabilities.put(TestCloudStringConstants.CAPABILITY_BROWSER_VERSION, browserVersion);
        return desiredCapabilities;
    }

    /**
     * e.g. "Chrome 120, Windows 11, Tunnel=false".
     */
    @Override
    public String getDisplayName() {
        // Any null field prints as "null"; the tunnel flag comes from the base class.
        return browserDisplayName + " " + browserVersion + ", " + osDisplayName + ", Tunnel=" + isUsingTunnel();
    }
}
