package com.evvania.katalon.testops.services;

import com.evvania.katalon.composer.testops.service.AnalyticsSettingStore;
import com.evvania.katalon.discovery.core.model.ServerType;
import com.evvania.katalon.discovery.core.services.IDiscoveryManager;
import com.evvania.katalon.network.core.model.BearerAuthentication;
import com.evvania.katalon.network.core.model.HttpOptions;
import com.evvania.katalon.network.core.model.HttpResponse;
import com.evvania.katalon.network.core.model.exception.HttpException;
import com.evvania.katalon.network.core.services.IHttpClient;
import com.evvania.katalon.session.core.model.AuthenticationToken;
import com.evvania.katalon.session.core.model.Organization;
import com.evvania.katalon.session.core.model.OrganizationSetting;
import com.evvania.katalon.session.core.services.ISessionManager;
import com.evvania.katalon.testops.core.model.exception.TestOpsException;
import com.evvania.katalon.testops.core.services.ITestOpsController;

import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Asks the test-management server, with the signed-in user's admin token, about the organization of the open
 * project's integration.
 */
public class TestOpsController implements ITestOpsController {

    private static TestOpsController instance;

    private final IEclipseContext services;

    private TestOpsController(IEclipseContext services) {
        this.services = services;
    }

    public static synchronized TestOpsController getInstance() {
        if (instance == null) {
            instance = new TestOpsController(EclipseContextFactory
                    .getServiceContext(FrameworkUtil.getBundle(TestOpsController.class).getBundleContext()));
        }
        return instance;
    }

    @Override
    public OrganizationSetting getOrganizationSetting() throws TestOpsException {
        AnalyticsSettingStore store = AnalyticsSettingStore.getStore();
        Organization organization = store == null ? null : store.getOrganization();
        AuthenticationToken adminToken = services.get(ISessionManager.class).getAdminToken();
        if (organization == null || adminToken == null) {
            throw new TestOpsException("TestOps: sign in and choose the project's organization first");
        }
        IDiscoveryManager discoveryManager = services.get(IDiscoveryManager.class);
        String serverUrl = StringUtils.defaultIfBlank(discoveryManager.getServerUrl(ServerType.TESTOPS),
                discoveryManager.getDiscoveryServerUrl());
        try {
            HttpResponse response = services.get(IHttpClient.class).get(
                    new URIBuilder(StringUtils.removeEnd(serverUrl, "/") + "/api/v1/organizations/setting")
                            .addParameter("organizationId", String.valueOf(organization.getId()))
                            .build(),
                    new HttpOptions.Builder().authentication(new BearerAuthentication(adminToken.getAccessToken()))
                            .build());
            if (response.getStatusCode() != 200) {
                throw new TestOpsException("TestOps: " + response.getStatusCode() + " " + response.getBody());
            }
            return response.json(OrganizationSetting.class);
        } catch (HttpException | URISyntaxException e) {
            throw new TestOpsException(e);
        }
    }
}
