package com.evvania.katalon.application;

import com.evvania.katalon.core.reporting.ExportReportProvider;
import com.evvania.katalon.execution.reporting.KatalonExportReportProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.internal.runtime.PlatformActivator;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.osgi.launch.EquinoxFactory;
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

    private static Framework framework;

    private static IEclipseContext serviceContext;

    private ApplicationBootstrap() {
    }

    /**
     * Starts the framework once; later calls return at once.
     */
    public static synchronized void start() throws Exception {
        if (framework != null) {
            return;
        }
        Map<String, String> config = new HashMap<>();
        File storage = new File(System.getProperty("java.io.tmpdir"),
                "evvania-osgi-" + ProcessHandle.current().pid());
        config.put("org.osgi.framework.storage", storage.getAbsolutePath());
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        config.put("osgi.instance.area", new File(storage, "workspace").toURI().toString());
        Framework started = new EquinoxFactory().newFramework(config);
        started.init();
        started.start();
        framework = started;
        BundleContext context = started.getBundleContext();
        new PlatformActivator().start(context);
        serviceContext = EclipseContextFactory.getServiceContext(context);
        registerServices(context);
        Runtime.getRuntime().addShutdownHook(new Thread(storage::delete));
    }

    /**
     * The system bundle, which stands for every bundle of the program.
     */
    public static Bundle getBundle() {
        return framework;
    }

    public static BundleContext getBundleContext() {
        return framework == null ? null : framework.getBundleContext();
    }

    /**
     * The context over the OSGi services, as {@code EclipseContextFactory.getServiceContext} gives it.
     */
    public static IEclipseContext getServiceContext() {
        return serviceContext;
    }

    private static void registerServices(BundleContext context) {
        // console runner and report export (012, 016)
        register(context, ExportReportProvider.class, KatalonExportReportProvider.class);

        // network, session and licence (023, 024, 025)

        // AI services, ask mode (002)

        // agent mode (002)

        // test management and integrations (027, 021)

        // cloud devices (022)

    }

    /**
     * Registers a service that is made with the injector on first use, as a delayed component is.
     */
    static <S> ServiceRegistration<S> register(BundleContext context, Class<S> service,
            Class<? extends S> implementation) {
        return context.registerService(service, new ServiceFactory<S>() {
            private S instance;

            @Override
            public synchronized S getService(Bundle bundle, ServiceRegistration<S> registration) {
                if (instance == null) {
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
