package com.evvania.katalon.composer.components.event;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.framework.FrameworkUtil;

import jakarta.inject.Inject;

/**
 * Hands the event broker of the platform to code that is not made by the injector.
 */
public class EventBrokerSingleton {

    private static EventBrokerSingleton instance;

    @Inject
    private IEventBroker eventBroker;

    /**
     * Made on first use with the injector, over the context of the platform's services.
     */
    public static synchronized EventBrokerSingleton getInstance() {
        if (instance == null) {
            instance = ContextInjectionFactory.make(EventBrokerSingleton.class, EclipseContextFactory
                    .getServiceContext(FrameworkUtil.getBundle(EventBrokerSingleton.class).getBundleContext()));
        }
        return instance;
    }

    public IEventBroker getEventBroker() {
        return eventBroker;
    }
}
