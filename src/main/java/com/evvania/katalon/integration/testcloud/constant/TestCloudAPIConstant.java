/*
 * Fixed endpoints, credential field names and system property keys for the cloud test service.
 * TestCloudAPIProvider joins the relative paths to a host, and lets the -D properties named by the
 * PROPERTY_KEY_* values replace the default URLs.
 */
package com.evvania.katalon.integration.testcloud.constant;

public class TestCloudAPIConstant {
	public static final String TESTCLOUD_HOST = "https://testcloud.katalon.com";

	public static final String TESTCLOUD_API_GET_TOKEN = "https://api.katalon.com/v1/auth/login";

	public static final String TESTCLOUD_SERVER_URL = "https://testcloud.katalon.com/hub";

	public static final String TESTCLOUD_API_GET_ENVIRONMENTS = "/test-cloud-environments";

	public static final String TESTCLOUD_API_GET_MOBILE_DEVICES = "/ees/devices?availableOnly=true";

	public static final String TESTCLOUD_API_GET_CONFIGURATIONS = "/configurations";

	public static final String TESTCLOUD_API_GET_TUNNELS = "/tunnel-metadata";

	public static final String PARAM_USERNAME = "email";

	public static final String PARAM_PW = "password";

	public static final String KATONE_API_SERVER = "https://api.katalon.com/";

	public static final String TESTCLOUD_API_GET_ORGANIZATION_USAGE = "/v1/testcloud-usage/latest/";

	public static final String HEADER_AUTHORIZATION = "Authorization";

	/**
	 * The trailing space lets the token be appended directly.
	 */
	public static final String HEADER_AUTHORIZATION_BEARER = "Bearer ";

	public static final String TUNNEL_SERVER = "https://tunnel-manager.katalon.com";

	public static final String TUNNEL_DOWNLOAD_PATH_TEMPLATE = "/clients/downloads/latest?os={0}";

	public static final String PROPERTY_KEY_TESTCLOUD_SERVER_URL = "testCloudServerUrl";
	public static final String PROPERTY_KEY_TESTCLOUD_GET_TOKEN_URL = "testCloudGetTokenUrl";
	public static final String PROPERTY_KEY_TESTCLOUD_HOST = "testCloudHost";

}
