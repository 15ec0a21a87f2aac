/*
 * start builds an Equinox framework with per-process storage, runs the runtime activator on its
 * system bundle, captures the service context and then calls registerServices, all under the class
 * lock; once framework is set, later calls do nothing. The two static fields are the shared state:
 * framework marks a finished launch, and serviceContext is what every factory made by register
 * injects from, so it must be set before any service is first fetched. Most services are lazy
 * factories, but the secure-storage setup and the common runtime activator run, and the driver
 * contributors are built, at their point in the registration order. A shutdown hook deletes the
 * storage directory when the JVM exits.
 */
package com.evvania.katalon.application;

import com.evvania.katalon.ai.core.preferences.IMcpServerPreferences;
import com.evvania.katalon.ai.core.preferences.IStudioAssistPreferences;
import com.evvania.katalon.ai.core.controller.IAgentController;
import com.evvania.katalon.ai.core.controller.IStudioAssistChatController;
import com.evvania.katalon.ai.core.services.IAgentManager;
import com.evvania.katalon.ai.core.services.IAgentPreferences;
import com.evvania.katalon.ai.core.services.IAgentProfileManager;
import com.evvania.katalon.ai.core.services.IAgentSettingsStore;
import com.evvania.katalon.ai.core.services.ICondensingManager;
import com.evvania.katalon.ai.core.services.IEntityModificationService;
import com.evvania.katalon.ai.core.services.ILlmServiceFactory;
import com.evvania.katalon.ai.core.services.IStringTemplateEngine;
import com.evvania.katalon.ai.core.services.IMcpService;
import com.evvania.katalon.ai.core.services.IPendingStudioAssistEventQueue;
import com.evvania.katalon.ai.core.services.IStudioAssistController;
import com.evvania.katalon.ai.core.services.IStudioAssistService;
import com.evvania.katalon.ai.core.services.ITestArtifactGenerationController;
import com.evvania.katalon.ai.core.services.IToolManager;
import com.evvania.katalon.ai.core.services.attachment.IAttachmentContextResolver;
import com.evvania.katalon.ai.factory.LlmServiceFactory;
import com.evvania.katalon.ai.mcp.server.McpServerManager;
import com.evvania.katalon.ai.services.AgentController;
import com.evvania.katalon.ai.services.AgentManager;
import com.evvania.katalon.ai.services.AgentPreferences;
import com.evvania.katalon.ai.services.AgentProfileManager;
import com.evvania.katalon.ai.services.AgentSettingsStore;
import com.evvania.katalon.ai.services.EntityModificationService;
import com.evvania.katalon.ai.services.McpServerPreferences;
import com.evvania.katalon.ai.services.McpService;
import com.evvania.katalon.ai.services.PendingStudioAssistEventQueue;
import com.evvania.katalon.ai.services.StringTemplateEngine;
import com.evvania.katalon.ai.services.StudioAssistChatController;
import com.evvania.katalon.ai.services.StudioAssistController;
import com.evvania.katalon.ai.services.StudioAssistPreferences;
import com.evvania.katalon.ai.services.StudioAssistService;
import com.evvania.katalon.ai.services.TestArtifactGenerationController;
import com.evvania.katalon.ai.services.ToolManager;
import com.evvania.katalon.ai.services.attachment.AttachmentContextResolver;
import com.evvania.katalon.ai.services.condensing.CondensingManager;
import com.evvania.katalon.composer.components.dialogs.ProductFeatureDialog;
import com.evvania.katalon.core.reporting.ExportReportProvider;
import com.evvania.katalon.core.webui.driver.WebUIDriverType;
import com.evvania.katalon.discovery.core.services.IDiscoveryManager;
import com.evvania.katalon.discovery.core.services.IDiscoveryService;
import com.evvania.katalon.discovery.services.DiscoveryManager;
import com.evvania.katalon.execution.configuration.contributor.IRunConfigurationContributor;
import com.evvania.katalon.execution.integration.ReportIntegrationContribution;
import com.evvania.katalon.execution.reporting.KatalonExportReportProvider;
import com.evvania.katalon.execution.webui.configuration.contributor.WebUIRunConfigurationContributor;
import com.evvania.katalon.integration.azure.integration.AzureReportIntegrationContribution;
import com.evvania.katalon.integration.testcloud.configuration.TestCloudRunConfigurationContributor;
import com.evvania.katalon.network.apache.services.ApacheHttpClient;
import com.evvania.katalon.network.apache.services.NetworkPreferences;
import com.evvania.katalon.network.apache.services.RetryService;
import com.evvania.katalon.network.core.services.IHttpClient;
import com.evvania.katalon.network.core.services.INetworkPreferences;
import com.evvania.katalon.network.core.services.IRetryService;
import com.evvania.katalon.session.core.services.IAdminService;
import com.evvania.katalon.session.core.services.IAuthenticationService;
import com.evvania.katalon.session.core.services.IFeatureController;
import com.evvania.katalon.session.core.services.IFeatureManager;
import com.evvania.katalon.session.core.services.IFeatureService;
import com.evvania.katalon.session.core.services.IProductFeatureDialog;
import com.evvania.katalon.session.core.services.ISessionController;
import com.evvania.katalon.session.core.services.ISessionManager;
import com.evvania.katalon.session.core.services.ISessionService;
import com.evvania.katalon.session.services.AdminService;
import com.evvania.katalon.session.services.AuthenticationService;
import com.evvania.katalon.session.services.FeatureManager;
import com.evvania.katalon.session.services.FeatureService;
import com.evvania.katalon.session.services.SessionController;
import com.evvania.katalon.session.services.SessionManager;
import com.evvania.katalon.session.services.SessionService;
import com.evvania.katalon.testcloud.core.service.ITestCloudController;
import com.evvania.katalon.testcloud.service.TestCloudService;
import com.evvania.katalon.testops.core.services.ITestOpsManager;
import com.evvania.katalon.testops.core.services.ITestOpsPreferences;
import com.evvania.katalon.testops.core.services.ITestOpsService;
import com.evvania.katalon.testops.integration.TestOpsReportIntegrationContribution;
import com.evvania.katalon.testops.services.TestOpsManager;
import com.evvania.katalon.testops.services.TestOpsPreferences;
import com.evvania.katalon.testops.services.TestOpsService;
import com.katalon.network.oauth.core.services.IOAuthService;
import com.katalon.network.oauth.core.services.OAuthService;
import com.katalon.tracking.service.ITrackingService;
import com.katalon.tracking.service.TrackingService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.internal.runtime.PlatformActivator;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.equinox.internal.security.auth.AuthPlugin;
import org.eclipse.osgi.internal.framework.EquinoxConfiguration;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

/**
 * Starts the platform in this process: the OSGi framework, the runtime, and the program's services, registered
 * under their interfaces as the component descriptors of the product would register them. Every class of the
 * program is mapped to the system bundle (see {@link ApplicationBundleHelper}), so
 * {@code FrameworkUtil.getBundle(X.class).getBundleContext()} and {@code EclipseContextFactory.getServiceContext}
 * work in the program's code as they do in the product.
 */
public final class ApplicationBootstrap {

    /**
     * Null until the framework has started; because a Framework is itself a Bundle, the same value
     * also serves as the system bundle that getBundle returns.
     */
    private static Framework framework;

    /**
     * Set by start before registerServices runs; each factory made by register injects from this
     * field, so it has to be non-null before any registered service is first requested.
     */
    private static IEclipseContext serviceContext;

    private ApplicationBootstrap() {
    }

    /**
     * Starts the framework once; later calls return at once.
     */
    public static synchronized void start() throws Exception {
        // Checked under the class lock, so two concurrent callers cannot both launch a framework.
        if (framework != null) {
            return;
        }
        // Launch properties read by newFramework below.
        Map<String, String> config = new HashMap<>();
        // The directory name ends in the process id, for example evvania-osgi-4242 under the temp
        // directory, so two processes running at once never share framework storage.
        File storage = new File(System.getProperty("java.io.tmpdir"),
                "evvania-osgi-" + ProcessHandle.current().pid());
        config.put("org.osgi.framework.storage", storage.getAbsolutePath());
        // onFirstInit wipes whatever the directory already holds when the framework is first
        // initialised, such as files left by an earlier process that had the same pid.
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        // the workspace outlives the run: the instance preferences are read again at the next start
        config.put("osgi.instance.area", System.getProperty("osgi.instance.area",
                new File(System.getProperty("user.home"), ".katalon/workspace").toURI().toString()));
        // init has to come before start, and the bundle context used below is valid only once the
        // framework has been initialised.
        Framework started = new EquinoxFactory().newFramework(config);
        started.init();
        started.start();
        // Assigned only after init and start succeed, so a failure in newFramework, init or start
        // leaves the field null and a later call tries again.
        framework = started;
        BundleContext context = started.getBundleContext();
        // The runtime's activator is called directly with the system bundle's context, since the
        // program's classes all belong to that one bundle.
        new PlatformActivator().start(context);
        // Captured before registerServices, because the factories created there read this field
        // whenever a service is first fetched.
        serviceContext = EclipseContextFactory.getServiceContext(context);
        // A failure in the eager setup steps inside surfaces here as IllegalStateException and
        // escapes start.
        registerServices(context);
        // deleteQuietly ignores errors, so a directory that cannot be removed at exit is simply
        // left behind.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(storage)));
    }

    /**
     * The system bundle, which stands for every bundle of the program.
     */
    public static Bundle getBundle() {
        // Returns the framework object itself; null before start has set it.
        return framework;
    }

    public static BundleContext getBundleContext() {
        // Returns null before start rather than throwing, so callers have to check the result.
        return framework == null ? null : framework.getBundleContext();
    }

    /**
     * The context over the OSGi services, as {@code EclipseContextFactory.getServiceContext} gives it.
     */
    public static IEclipseContext getServiceContext() {
        // Null until start has captured it.
        return serviceContext;
    }

    /**
     * Register calls only publish lazy factories, so their order does not decide when services are
     * built; the secure-storage block and the common runtime activator, however, run eagerly at
     * the point where they appear.
     */
    private static void registerServices(BundleContext context) {
        // console runner and report export (012, 016)
        register(context, ExportReportProvider.class, KatalonExportReportProvider.class);

        // network, session and licence (023, 024, 025)
        register(context, IHttpClient.class, ApacheHttpClient.class);
        register(context, IRetryService.class, RetryService.class);
        register(context, INetworkPreferences.class, NetworkPreferences.class);
        // DiscoveryManager is registered again on the next line under IDiscoveryService; each
        // register call has its own factory and cache, so the two interfaces get two separate
        // instances.
        register(context, IDiscoveryManager.class, DiscoveryManager.class);
        register(context, IDiscoveryService.class, DiscoveryManager.class);
        register(context, ISessionService.class, SessionService.class);
        register(context, IAdminService.class, AdminService.class);
        register(context, IAuthenticationService.class, AuthenticationService.class);
        register(context, IFeatureService.class, FeatureService.class);
        // FeatureManager is also registered later under IFeatureController, which gives a second,
        // separate instance.
        register(context, IFeatureManager.class, FeatureManager.class);
        register(context, ISessionManager.class, SessionManager.class);
        register(context, ITrackingService.class, TrackingService.class);
        // secure storage (the remembered sign-in): an extension registry holding the security bundle's extension
        // points, the preferences' and the security bundle's activators, and the launcher's "-eclipse.password
        // <file>" argument naming the storage's master password, a random one kept under the user's directory
        try {
            // Builds a registry in memory with a null user token; that is what lets the
            // non-persistent contribution below, made with a null token, be accepted.
            IExtensionRegistry registry = RegistryFactory.createRegistry(null, new Object(), null);
            // Installed as the default provider, so code that asks RegistryFactory for the
            // registry gets this one, with the security bundle's extension points in it.
            RegistryFactory.setDefaultRegistryProvider(() -> registry);
            // Opens plugin.xml inside the jar that holds AuthPlugin, through a jar: URL built from
            // its code source location, which requires that class to be loaded from a jar;
            // try-with-resources closes the stream.
            try (InputStream plugin = new URL("jar:" + AuthPlugin.class.getProtectionDomain().getCodeSource()
                    .getLocation() + "!/plugin.xml").openStream()) {
                // Contributed under the security bundle's id and not persisted (false), so these
                // extension points exist only in this process's registry.
                registry.addContribution(plugin, ContributorFactorySimple.createContributor(AuthPlugin.PI_AUTH), false,
                        null, null, null);
            }
            // Both activators are started once here, on the system bundle's context, and nothing
            // in this class stops them.
            new org.eclipse.core.internal.preferences.Activator().start(context);
            new AuthPlugin().start(context);
            // Kept under the user's home, outside the per-process storage, so it survives the
            // shutdown hook and the next start reads the same password.
            Path password = Paths.get(System.getProperty("user.home"), ".katalon", "session", "secure.password");
            // Written only when the file is absent; an existing file is left untouched, so the
            // storage keeps one master password across runs.
            if (!Files.exists(password)) {
                Files.createDirectories(password.getParent());
                // The password is a random UUID string of 36 characters.
                Files.writeString(password, UUID.randomUUID().toString());
                // setReadable(false, false) first removes read access for every user, then
                // setReadable(true, true) grants it back to the owner alone.
                password.toFile().setReadable(false, false);
                password.toFile().setReadable(true, true);
            }
            ((EquinoxConfiguration) context.getService(context.getServiceReference(EnvironmentInfo.class)))
                    .setAppArgs(new String[] { "-eclipse.password", password.toString() });
        } catch (Exception e) {
            // Any failure in the secure-storage setup aborts registration, and with it start,
            // wrapped in an unchecked exception because registerServices declares none.
            throw new IllegalStateException(e);
        }

        // AI services, ask mode (002)
        register(context, ISessionController.class, SessionController.class);
        register(context, IStudioAssistPreferences.class, StudioAssistPreferences.class);
        register(context, IStringTemplateEngine.class, StringTemplateEngine.class);
        register(context, IAttachmentContextResolver.class, AttachmentContextResolver.class);
        register(context, ILlmServiceFactory.class, LlmServiceFactory.class);
        register(context, ICondensingManager.class, CondensingManager.class);
        register(context, IStudioAssistService.class, StudioAssistService.class);

        // agent mode (002)
        register(context, IOAuthService.class, OAuthService.class);
        register(context, IMcpServerPreferences.class, McpServerPreferences.class);
        // Published under its own concrete class, so callers look it up by McpServerManager rather
        // than by an interface.
        register(context, McpServerManager.class, McpServerManager.class);
        register(context, IMcpService.class, McpService.class);
        register(context, IAgentSettingsStore.class, AgentSettingsStore.class);
        register(context, IAgentProfileManager.class, AgentProfileManager.class);
        register(context, IToolManager.class, ToolManager.class);
        register(context, IEntityModificationService.class, EntityModificationService.class);
        register(context, IAgentManager.class, AgentManager.class);

        // Studio Assist chat, troubleshoot addon (004)
        // the instance location that the chat's settings live in (the common runtime's activator)
        try {
            // Started eagerly, after the agent services are registered and before the chat
            // controllers; if it fails, start stops with IllegalStateException, as it does for the
            // secure-storage block.
            new org.eclipse.core.internal.runtime.Activator().start(context);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        register(context, IStudioAssistChatController.class, StudioAssistChatController.class);
        register(context, IStudioAssistController.class, StudioAssistController.class);
        register(context, IAgentController.class, AgentController.class);
        register(context, IAgentPreferences.class, AgentPreferences.class);
        register(context, IPendingStudioAssistEventQueue.class, PendingStudioAssistEventQueue.class);
        // A second registration of FeatureManager, separate from the IFeatureManager one, so the
        // two lookups return different instances.
        register(context, IFeatureController.class, FeatureManager.class);
        register(context, IProductFeatureDialog.class, ProductFeatureDialog.class);

        // AI test generation (004)
        register(context, ITestArtifactGenerationController.class, TestArtifactGenerationController.class);

        // test management and integrations (027, 021)
        register(context, ITestOpsService.class, TestOpsService.class);
        register(context, ITestOpsPreferences.class, TestOpsPreferences.class);
        register(context, ITestOpsManager.class, TestOpsManager.class);
        // Two registrations share the ReportIntegrationContribution interface; a lookup of all its
        // services sees both, while a single-reference lookup with equal ranking returns the one
        // with the lower service id, which is this first one.
        register(context, ReportIntegrationContribution.class, TestOpsReportIntegrationContribution.class);
        register(context, ReportIntegrationContribution.class, AzureReportIntegrationContribution.class);

        // cloud devices (022)
        register(context, ITestCloudController.class, TestCloudService.class);
        // Made lazily like the other services, while the three driver contributors below are built
        // at once.
        register(context, IRunConfigurationContributor.class, TestCloudRunConfigurationContributor.class);
        // One contributor per listed driver type, three in all, each registered as its own
        // instance under the same interface.
        for (WebUIDriverType driverType : new WebUIDriverType[] { WebUIDriverType.CHROME_DRIVER,
                WebUIDriverType.FIREFOX_DRIVER, WebUIDriverType.EDGE_CHROMIUM_DRIVER }) {
            // A ready-made instance, built with its driver type, is registered directly instead of
            // going through register's injector.
            context.registerService(IRunConfigurationContributor.class,
                    new WebUIRunConfigurationContributor(driverType), null);
        }

    }

    /**
     * Registers a service that is made with the injector on first use, as a delayed component is.
     */
    static <S> ServiceRegistration<S> register(BundleContext context, Class<S> service,
            Class<? extends S> implementation) {
        // Registered as a ServiceFactory, so nothing is built until a bundle first asks for the
        // service.
        return context.registerService(service, new ServiceFactory<S>() {
            // Holds the one instance for this registration; separate register calls for the same
            // implementation never share it.
            private S instance;

            @Override
            public synchronized S getService(Bundle bundle, ServiceRegistration<S> registration) {
                if (instance == null) {
                    // The injector builds the implementation from serviceContext, resolving its
                    // injected members from the registered services; a required dependency it
                    // cannot resolve makes make throw.
                    instance = ContextInjectionFactory.make(implementation, serviceContext);
                }
                return instance;
            }

            @Override
            public void ungetService(Bundle bundle, ServiceRegistration<S> registration, S service) {
            }
        }, null);
    }
}
