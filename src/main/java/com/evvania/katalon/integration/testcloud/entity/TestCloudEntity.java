package com.evvania.katalon.integration.testcloud.entity;

import com.evvania.katalon.integration.testcloud.constant.TestCloudStringConstants;
import com.evvania.katalon.testcloud.core.model.TestCloudPlatformName;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * What a cloud run runs on: an operating system, whether the cloud reaches the user's network through a tunnel,
 * and how long (minutes) a node may take to start. Its subclasses name a desktop browser or a mobile device.
 */
public class TestCloudEntity {

    private String os;

    private TestCloudPlatformName platformName;

    private boolean usingTunnel;

    private int timeout;

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public TestCloudPlatformName getPlatformName() {
        return platformName;
    }

    public void setPlatformName(TestCloudPlatformName platformName) {
        this.platformName = platformName;
    }

    public boolean isUsingTunnel() {
        return usingTunnel;
    }

    public void setUsingTunnel(boolean usingTunnel) {
        this.usingTunnel = usingTunnel;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * The capabilities a session on it is requested with.
     */
    public Map<String, Object> toDesireCapabilitiesMap() {
        Map<String, Object> desiredCapabilities = new LinkedHashMap<>();
        desiredCapabilities.put(TestCloudStringConstants.CAPABILITY_PLATFORM_NAME, getOs());
        Map<String, Object> katalonOption = new HashMap<>();
        katalonOption.put(TestCloudStringConstants.CAPABILITY_USING_TUNNEL, isUsingTunnel());
        desiredCapabilities.put(TestCloudStringConstants.CAPABILITY_KATALON_OPTION, katalonOption);
        return desiredCapabilities;
    }

    /**
     * The system properties of the run: the read timeout and the operating system shown in the report.
     */
    public Map<String, Object> getSystemPropertiesMap() {
        Map<String, Object> systemProperties = new HashMap<>();
        systemProperties.put(TestCloudStringConstants.SYSTEM_PROPERTY_READ_TIMEOUT, Integer.toString(getTimeout()));
        systemProperties.put(TestCloudStringConstants.SYSTEM_PROPERTY_OS_IN_REPORT, getOs());
        return systemProperties;
    }

    public String getDisplayName() {
        return getOs() + ", Tunnel=" + isUsingTunnel();
    }

    public boolean isEmpty() {
        return StringUtils.isEmpty(getOs());
    }
}
