package com.evvania.katalon.integration.testcloud.constant;

/**
 * Messages of the cloud device integration; {n} are MessageFormat arguments.
 */
public class IntegrationTestCloudMessageConstants {

    /**
     * {0} the URL, {1} the status code, {2} the response body.
     */
    public static final String MSG_API_COMMON_ERROR = "Request to {0} failed with status {1}: {2}";

    /**
     * {0} the environment id.
     */
    public static final String MSG_ERR_TESTCLOUD_ENVIRONMENT_NOT_FOUND = "No cloud desktop environment has the id {0}.";

    public static final String MSG_ERR_TESTCLOUD_DEVICE_MOBILE_ID_EMPTY = "A value is required for -testcloudMobileDeviceId, and it must be given before -testcloudMobileId.";

    public static final String MSG_ERR_TESTCLOUD_MOBILE_ID_EMPTY = "A value is required for -testcloudMobileId when -testcloudMobileDeviceId is given.";

    /**
     * {0} the mobile id.
     */
    public static final String MSG_ERR_TESTCLOUD_MOBILE_ID_NOT_FOUND = "No available cloud mobile device has the id {0}.";

    /**
     * {0} the device id.
     */
    public static final String MSG_ERR_TESTCLOUD_MOBILE_DEVICE_ID_NOT_FOUND = "The cloud mobile device has no device with the id {0}.";

    public static final String MSG_ERR_TESTCLOUD_APPLICATION_ID_EMPTY = "A value is required for -testcloudAppId when -overrideTestcloudAppId=true, and it must be given before it.";
}
