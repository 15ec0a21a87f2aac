/*
 * Describes one cloud mobile device and turns it into remote session capabilities, system
 * properties and a display label. The browser follows from the inherited OS value: android gives
 * chrome, anything else gives safari. toDesireCapabilitiesMap builds an ordered top-level map plus
 * a nested katalon:option map. getSystemPropertiesMap passes the inherited timeout and OS.
 */
package com.evvania.katalon.integration.testcloud.entity;

import com.evvania.katalon.integration.testcloud.constant.TestCloudStringConstants;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TestCloudMobileDevice extends TestCloudEntity {
    /**
     * Sent as the deviceId capability, both at top level and in the option map.
     */
    private String id;

    private String deviceId;

    private boolean isTablet;

    /**
     * getDeviceName reads only the first entry, so the list must hold at least one item before
     * names or the display text are built.
     */
    private List<String> manufacturer;

    private String name;

    private String osVersion;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public boolean isTablet() {
        return isTablet;
    }

    public void setTablet(boolean isTablet) {
        this.isTablet = isTablet;
    }

    public List<String> getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(List<String> manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    private String getBrowserName() {
        // equalsIgnoreCase makes "Android" and "ANDROID" select chrome, and a null OS selects
        // safari.
        return TestCloudStringConstants.ANDROID.equalsIgnoreCase(getOs()) ? TestCloudStringConstants.CHROME
                : TestCloudStringConstants.SAFARI;
    }

    private String getDisplayBrowserName() {
        String browserName = getBrowserName();
        // Upper-cases only the first letter, so "chrome" becomes "Chrome".
        return Character.toUpperCase(browserName.charAt(0)) + browserName.substring(1, browserName.length());
    }

    @Override
    public Map<String, Object> toDesireCapabilitiesMap() {
        String browserName = getBrowserName();

        // LinkedHashMap keeps the capabilities in the order they are put.
        Map<String, Object> desiredCapabilities = new LinkedHashMap<>();
        desiredCapabilities.put(TestCloudStringConstants.CAPABILITY_BROWSER_NAME, browserName);
        desiredCapabilities.put(TestCloudStringConstants.CAPABILITY_PLATFORM_NAME, getOs());
        // The browser version is always requested as "latest".
        desiredCapabilities.put(TestCloudStringConstants.CAPABILITY_BROWSER_VERSION,
                TestCloudStringConstants.LATEST);
        desiredCapabilities.put(TestCloudStringConstants.CAPABILITY_DEVICE_NAME, getDeviceName());
        desiredCapabilities.put(TestCloudStringConstants.CAPABILITY_PLATFORM_VERSION, getOsVersion());
        desiredCapabilities.put(TestCloudStringConstants.CAPABILITY_DEVICE_ID, getId());

        // TestCloudDriverConnector later adds organizationId and tunnelId to this map.
        Map<String, Object> katalonOption = new HashMap<String, Object>();
        katalonOption.put(TestCloudStringConstants.CAPABILITY_USING_TUNNEL, isUsingTunnel());
        katalonOption.put(TestCloudStringConstants.CAPABILITY_DEVICE_ID, getId());
        katalonOption.put(TestCloudStringConstants.CAPABILITY_DEVICE_VERSION, getOsVersion());

        desiredCapabilities.put(TestCloudStringConstants.CAPABILITY_KATALON_OPTION, katalonOption);

        return desiredCapabilities;
    }

    @Override
    public Map<String, Object> getSystemPropertiesMap() {
        Map<String, Object> systemProperties = new HashMap<String, Object>();
        // Stored as a string, so a timeout of 300 becomes "300".
        systemProperties.put(TestCloudStringConstants.SYSTEM_PROPERTY_READ_TIMEOUT, Integer.toString(getTimeout()));
        systemProperties.put(TestCloudStringConstants.SYSTEM_PROPERTY_OS_IN_REPORT, getOs());
        return systemProperties;
    }

    private String getDeviceName() {
        // Joins the first manufacturer and the name with one space, so ["Maker"] and "Phone 5"
        // give "Maker Phone 5".
        return getManufacturer().get(0) + ' ' + getName();
    }

    @Override
    public String getDisplayName() {
        // With those values, OS version 12, an android OS and no tunnel, this reads "Maker Phone
        // 5, version=12, Chrome, Tunnel=false".
        return getDeviceName() + ", version=" + getOsVersion() + ", " + getDisplayBrowserName() + ", Tunnel="
                + isUsingTunnel();
    }

    @Override
    public boolean isEmpty() {
        // True only when OS, OS version and id are all null or empty, so any one of them being set
        // makes the device non-empty.
        if (StringUtils.isEmpty(getOs()) && StringUtils.isEmpty(getOsVersion()) && StringUtils.isEmpty(getId())) {
            return true;
        }
        return false;
    }
}
