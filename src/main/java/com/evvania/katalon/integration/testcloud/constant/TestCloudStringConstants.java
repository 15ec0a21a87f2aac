/*
 * Names the capability keys, system property keys and platform and browser values used to describe
 * a remote session. TestCloudMobileDevice fills desired capabilities with the CAPABILITY_* keys
 * and nests some of them under katalon:option. TestCloudDriverConnector later adds the
 * organization and tunnel ids to that nested map.
 */
package com.evvania.katalon.integration.testcloud.constant;

import com.evvania.katalon.constants.GlobalStringConstants;

public class TestCloudStringConstants {
    /**
     * Prefix built from the product name plus ": ", so MSG_API_COMMON_ERROR reads as "<name>:
     * <common error text>".
     */
    private static final String MSG_API_PREFIX_TESTCLOUD = GlobalStringConstants.TESTCLOUD_NAME + ": ";

    public static final String MSG_API_COMMON_ERROR = MSG_API_PREFIX_TESTCLOUD
            + IntegrationTestCloudMessageConstants.MSG_API_COMMON_ERROR;

    public static final String CAPABILITY_OS_NAME = "os";

    public static final String CAPABILITY_BROWSER_NAME = "browserName";

    public static final String CAPABILITY_BROWSER_VERSION = "browserVersion";

    public static final String CAPABILITY_DEVICE_NAME = "deviceName";

    public static final String CAPABILITY_PLATFORM_NAME = "platformName";

    public static final String CAPABILITY_PLATFORM_VERSION = "platformVersion";

    public static final String CAPABILITY_REAL_MOBILE = "isRealMobile";

    /**
     * Used both at top level and inside the katalon:option map, and both are filled from the
     * device entity's id field.
     */
    public static final String CAPABILITY_DEVICE_ID = "deviceId";

    public static final String CAPABILITY_DEVICE_VERSION = "deviceVersion";

    public static final String CAPABILITY_DEVICE_GROUP_ID = "deviceGroupId";

    /**
     * Key of the nested map holding usingTunnel, deviceId, deviceVersion, organizationId and
     * tunnelId.
     */
    public static final String CAPABILITY_KATALON_OPTION = "katalon:option";

    public static final String CAPABILITY_USING_TUNNEL = "usingTunnel";

    public static final String CAPABILITY_ORGANIZATION_ID = "organizationId";

    public static final String CAPABILITY_TUNNEL_ID = "tunnelId";

    public static final String SYSTEM_PROPERTY_READ_TIMEOUT = "readTimeout";

    public static final String SYSTEM_PROPERTY_OS_IN_REPORT = "testCloudRemoteOS";

    public static final String TEST_CLOUD_MOBILE_PROPERTY = "testCloudMobile";

    public static final String TEST_CLOUD_ENVIRONMENT_PROPERTY = "testCloudEnvironment";

    public static final String OVERRIDE_TUNNEL_PROPERTY = "tunnelServer";

    // Properties for TestCloud environment entity
    public static final String IOS = "ios";

    /**
     * Compared case-insensitively with the device OS, where a match selects chrome and anything
     * else selects safari.
     */
    public static final String ANDROID = "android";

    public static final String DESKTOP_DEVICE = "Desktop";

    public static final String MOBILE_DEVICE = "Mobile";

    public static final String CHROME = "chrome";

    public static final String SAFARI = "safari";

    public static final String LATEST = "latest";
}
