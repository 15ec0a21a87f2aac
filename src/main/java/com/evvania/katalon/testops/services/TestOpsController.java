/*
 * Gives the setting of the open project's organization by asking the test-management manager. Both
 * that manager and the session manager are looked up in the OSGi service context of this class's
 * bundle. A single instance is made lazily on first use and keeps that context for later calls.
 */
package com.evvania.katalon.testops.services;

import com.evvania.katalon.composer.testops.service.AnalyticsSettingStore;
import com.evvania.katalon.session.core.model.Organization;
import com.evvania.katalon.session.core.model.OrganizationSetting;
import com.evvania.katalon.session.core.services.ISessionManager;
import com.evvania.katalon.testops.core.model.exception.TestOpsException;
import com.evvania.katalon.testops.core.services.ITestOpsController;
import com.evvania.katalon.testops.core.services.ITestOpsManager;

import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Asks the test-management server, through the program's test-management manager with the signed-in user's session,
 * about the organization of the open project's integration.
 */
public class TestOpsController implements ITestOpsController {

    /**
     * Created by the first getInstance call; the synchronized getter keeps two threads from making
     * two.
     */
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
        // Needs both the project's organization and a signed-in admin token. If either is missing,
        // for example when no project is open, a TestOpsException is thrown before any request is
        // made.
        if (organization == null || services.get(ISessionManager.class).getAdminToken() == null) {
            throw new TestOpsException("TestOps: sign in and choose the project's organization first");
        }
        ITestOpsManager manager = services.get(ITestOpsManager.class);
        // The organization's id picks whose setting is fetched, using request options the manager
        // builds itself.
        return manager.getOrganizationSetting(organization.getId(), manager.getRequestOptions(true));
    }
}
