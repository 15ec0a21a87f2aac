package com.evvania.katalon.api;

import com.evvania.katalon.api.constant.AuthenticationStringConstant;
import com.evvania.katalon.discovery.core.model.ServerType;
import com.evvania.katalon.discovery.core.services.IDiscoveryManager;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * The API clients' server addresses, from the program's discovery; a server that discovery does not name is the
 * discovery server itself. -DauthenticationServerUrl overrides the sign-in server, -DtestCloudHost the cloud device
 * server.
 */
public class ServerUrlsDiscovery {

    private static final String TESTCLOUD_HOST_PROP = "testCloudHost";

    private static ServerUrlsDiscovery instance;

    private final IDiscoveryManager discoveryManager;

    private ServerUrlsDiscovery(IDiscoveryManager discoveryManager) {
        this.discoveryManager = discoveryManager;
    }

    public static synchronized ServerUrlsDiscovery getInstance() {
        if (instance == null) {
            BundleContext bundleContext = FrameworkUtil.getBundle(ServerUrlsDiscovery.class).getBundleContext();
            instance = new ServerUrlsDiscovery(
                    EclipseContextFactory.getServiceContext(bundleContext).get(IDiscoveryManager.class));
        }
        return instance;
    }

    public String getAdminServerUrl() {
        return getServerUrl(ServerType.ADMIN);
    }

    public String getAuthenticationServerUrl() {
        return StringUtils.defaultIfBlank(System.getProperty(AuthenticationStringConstant.AUTH_SERVER_PROP),
                getServerUrl(ServerType.AUTHENTICATION));
    }

    /**
     * -DtestCloudHost overrides the cloud device server, as it does for the cloud integration's own requests.
     */
    public String getTestCloudServerUrl() {
        String testCloudHost = System.getProperty(TESTCLOUD_HOST_PROP);
        return StringUtils.isNotBlank(testCloudHost) ? testCloudHost : getServerUrl(ServerType.TESTCLOUD);
    }

    private String getServerUrl(ServerType type) {
        return StringUtils.defaultIfBlank(discoveryManager.getServerUrl(type), discoveryManager.getDiscoveryServerUrl());
    }
}
