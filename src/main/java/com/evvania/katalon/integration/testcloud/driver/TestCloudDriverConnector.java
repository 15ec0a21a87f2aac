/*
 * Points Selenium remote execution at the cloud grid. A caller must set the token and a
 * TestCloudEntity before asking for the server URL or the property maps. The server URL carries
 * the token as URI user info, and the system properties carry that URL in encrypted form. The
 * config properties merge the entity's desired capabilities with the organization id and a tunnel
 * id.
 */
package com.evvania.katalon.integration.testcloud.driver;

import com.evvania.katalon.core.driver.DriverType;
import com.evvania.katalon.core.webui.driver.WebUIDriverType;
import com.evvania.katalon.execution.webui.driver.RemoteWebDriverConnector;
import com.evvania.katalon.composer.testops.service.AnalyticsSettingStore;
import com.evvania.katalon.integration.testcloud.constant.TestCloudStringConstants;
import com.evvania.katalon.integration.testcloud.entity.TestCloudEntity;
import com.evvania.katalon.integration.testcloud.exception.TestCloudAPIException;
import com.evvania.katalon.integration.testcloud.model.APITestCloudTunnel;
import com.evvania.katalon.integration.testcloud.provider.TestCloudAPIProvider;
import com.evvania.katalon.integration.testcloud.provider.TestCloudIntegrationRequest;
import com.evvania.katalon.logging.LogUtil;
import com.evvania.katalon.util.CryptoUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;

public class TestCloudDriverConnector extends RemoteWebDriverConnector {

    /**
     * Must be non-empty before getRemoteServerUrl or getSystemProperties is called, or they throw
     * IllegalArgumentException.
     */
    private String token;

    private TestCloudEntity testCloudEntity;

    public TestCloudDriverConnector(String configurationFolderPath) throws IOException {
        super(configurationFolderPath);
        // Marks this connector as Selenium-based for the shared remote connector code.
        remoteWebDriverConnectorType = RemoteWebDriverConnectorType.Selenium;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evvania.katalon.execution.webui.driver.RemoteWebDriverConnector#getRemoteServerUrl()
     */
    @Override
    public String getRemoteServerUrl() {
        // Checked before any URL is built, so a connector with no token fails early instead of
        // reaching the grid unauthenticated.
        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("Missing token for Katalon TestCloud Execution");
        }
        String remoteServerURL = TestCloudAPIProvider.getTestCloudServerUrl();
        try {
            URI uri = new URI(remoteServerURL);
            URIBuilder builder = new URIBuilder(uri);
            builder.setUserInfo("token", getToken());
            remoteServerURL = builder.build().toASCIIString();
            // The superclass copy is refreshed on every call, so a changed token or
            // -DtestCloudServerUrl shows up on the next call.
            super.setRemoteServerUrl(remoteServerURL);

            return remoteServerURL;
        } catch (URISyntaxException e) {
            LogUtil.logError(e);
        }
        // Reached only when the server URL, default or overridden, is not valid URI syntax, and
        // the error is logged.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evvania.katalon.execution.webui.driver.RemoteWebDriverConnector#getDriverType()
     */
    @Override
    public DriverType getDriverType() {
        return WebUIDriverType.TESTCLOUD_DRIVER;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evvania.katalon.execution.webui.driver.RemoteWebDriverConnector#getSystemProperties()
     */
    @Override
    public Map<String, Object> getSystemProperties() {
        Map<String, Object> systemProperties = super.getSystemProperties();

        // Needs testCloudEntity to be set, and entity entries replace any same-named keys from the
        // superclass.
        systemProperties.putAll(testCloudEntity.getSystemPropertiesMap());

        try {
            String remoteServerUrl = getRemoteServerUrl();
            // The URL is encrypted with the default CryptoUtil key and then encoded, and
            // isEncrypted tells readers that remoteWebDriverUrl holds that form. A crypto failure
            // leaves both keys unset, while a missing token throws IllegalArgumentException, which
            // this catch does not cover.
            remoteServerUrl = CryptoUtil.encode(CryptoUtil.getDefault(getRemoteServerUrl()));
            systemProperties.put("remoteWebDriverUrl", remoteServerUrl);
            systemProperties.put("isEncrypted", true);
        } catch (UnsupportedEncodingException | GeneralSecurityException e) {
            // do nothing
        }

        return systemProperties;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evvania.katalon.execution.webui.driver.RemoteWebDriverConnector#getUserConfigProperties()
     */
    @Override
    public Map<String, Object> getUserConfigProperties() {
        Map<String, Object> configProperties = super.getUserConfigProperties();
        configProperties.putAll(testCloudEntity.toDesireCapabilitiesMap());
        // Mobile device entities supply this nested map, so the organization and tunnel ids are
        // added to the same map the capabilities carry.
        Map<String, Object> katalonOption = (Map<String, Object>) configProperties
                .get(TestCloudStringConstants.CAPABILITY_KATALON_OPTION);
        if (katalonOption == null) {
            katalonOption = new HashMap<String, Object>();
        }
        // Requires an organization to be selected in the analytics settings, and the id is sent as
        // a string.
        Long organizationId = AnalyticsSettingStore.getStore().getOrganization().getId();
        katalonOption.put(TestCloudStringConstants.CAPABILITY_ORGANIZATION_ID, organizationId.toString());
        // Stays empty when no tunnel is requested, when the request fails, or when no tunnels come
        // back.
        String tunnelId = "";
        if (testCloudEntity.isUsingTunnel()) {
            try {
                APITestCloudTunnel[] defaultTunnel = TestCloudIntegrationRequest
                        .getTunnels(AnalyticsSettingStore.getStore().getEmail(), organizationId);
                if (defaultTunnel != null && defaultTunnel.length > 0) {
                    // The first tunnel in the response is used.
                    tunnelId = defaultTunnel[0].getId();
                }
            } catch (TestCloudAPIException exception) {
                // The failure is only logged, so the session still starts with an empty tunnel id.
                LogUtil.logError(exception);
            }
        }
        katalonOption.put(TestCloudStringConstants.CAPABILITY_TUNNEL_ID, tunnelId);

        return configProperties;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public TestCloudEntity getTestCloudEntity() {
        return testCloudEntity;
    }

    public void setTestCloudEntity(TestCloudEntity testCloudEntity) {
        this.testCloudEntity = testCloudEntity;
    }

}
