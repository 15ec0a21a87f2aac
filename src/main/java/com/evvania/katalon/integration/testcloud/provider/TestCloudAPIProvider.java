/*
 * Builds the cloud service URLs. Each base getter reads a -D system property and falls back to a
 * constant when the property is blank. The endpoint getters join the constant paths to the host
 * through getApiURI, and a malformed host becomes a TestCloudAPIException.
 */
package com.evvania.katalon.integration.testcloud.provider;

import com.evvania.katalon.api.provider.TestCloudProvider;
import com.evvania.katalon.integration.testcloud.constant.TestCloudAPIConstant;
import com.evvania.katalon.integration.testcloud.exception.TestCloudAPIException;
import com.evvania.katalon.logging.LogUtil;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

public class TestCloudAPIProvider {
	private static String getApiURI(String host, String path) throws TestCloudAPIException {
		try {
			URL url = new URL(new URL(host), path);
			return url.toString();
		} catch (MalformedURLException e) {
			throw new TestCloudAPIException(e);
		}
	}

	public static String getTestCloudEnvironments() throws TestCloudAPIException {
		return getApiURI(getTestCloudHost(), TestCloudAPIConstant.TESTCLOUD_API_GET_ENVIRONMENTS);
	}

	public static String getTestCloudOrganizationUsage(String orgId) throws TestCloudAPIException {
		// The newer API's usage path on the cloud server (TestCloudProvider). orgId is appended as
		// is, e.g. "42" gives ".../latest/42".
		return new TestCloudProvider().getTestCloudOrganizationUsageUrl() + "/" + orgId;
	}

	public static String getTestCloudMobileDevices() throws TestCloudAPIException {
		return getApiURI(getTestCloudHost(), TestCloudAPIConstant.TESTCLOUD_API_GET_MOBILE_DEVICES);
	}

	public static String getTestCloudConfigurations() throws TestCloudAPIException {
		return getApiURI(getTestCloudHost(), TestCloudAPIConstant.TESTCLOUD_API_GET_CONFIGURATIONS);
	}

	public static String getTestCloudTunnels() throws TestCloudAPIException {
		return getApiURI(getTestCloudHost(), TestCloudAPIConstant.TESTCLOUD_API_GET_TUNNELS);
	}

	public static String getTestCloudServerUrl() {
		String serverUrl = System.getProperty(TestCloudAPIConstant.PROPERTY_KEY_TESTCLOUD_SERVER_URL);
		// isNotBlank sends empty or whitespace-only values to the default, and an override is
		// logged on every call.
		if (StringUtils.isNotBlank(serverUrl)) {
			LogUtil.logInfo("Using -D" + TestCloudAPIConstant.PROPERTY_KEY_TESTCLOUD_SERVER_URL + "=" + serverUrl);
			return serverUrl;
		}
		else {
			return TestCloudAPIConstant.TESTCLOUD_SERVER_URL;
		}
	}

	/**
	 * Returns the login endpoint URL, taken from -DtestCloudGetTokenUrl or the default, not a
	 * token itself.
	 */
	public static String getToken() {
		String tokenUrl = System.getProperty(TestCloudAPIConstant.PROPERTY_KEY_TESTCLOUD_GET_TOKEN_URL);
		if (StringUtils.isNotBlank(tokenUrl)) {
			LogUtil.logInfo("Using -D" + TestCloudAPIConstant.PROPERTY_KEY_TESTCLOUD_GET_TOKEN_URL + "=" + tokenUrl);
			return tokenUrl;
		}
		else {
			return TestCloudAPIConstant.TESTCLOUD_API_GET_TOKEN;
		}
	}

	/**
	 * An override here affects all four endpoint getters, because each one resolves its path
	 * against this host.
	 */
	public static String getTestCloudHost() {
		String host = System.getProperty(TestCloudAPIConstant.PROPERTY_KEY_TESTCLOUD_HOST);
		if (StringUtils.isNotBlank(host)) {
			LogUtil.logInfo("Using -D" + TestCloudAPIConstant.PROPERTY_KEY_TESTCLOUD_HOST + "=" + host);
			return host;
		}
		else {
			return TestCloudAPIConstant.TESTCLOUD_HOST;
		}
	}
}
