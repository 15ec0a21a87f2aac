/*
 * Looks up OSGi services through the context of the bundle that loaded this class and returns them
 * as fresh lists. Run configuration contributors are sorted by preferred order after lookup.
 * getConsoleOptions gathers the contributors' options first, then the integrations', and keeps
 * duplicates. Outside a running OSGi bundle every list is empty.
 */
package com.evvania.katalon.execution.collector;

import com.evvania.katalon.execution.configuration.contributor.IRunConfigurationContributor;
import com.evvania.katalon.execution.console.entity.ConsoleOption;
import com.evvania.katalon.execution.integration.ReportIntegrationContribution;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * The run configuration contributors and report integrations of the program: the services registered under
 * {@link IRunConfigurationContributor} and {@link ReportIntegrationContribution}.
 */
public class ContributionCollector {

    private ContributionCollector() {
    }

    /**
     * Sorted by their preferred order.
     */
    public static List<IRunConfigurationContributor> getRunConfigurationContributors() {
        List<IRunConfigurationContributor> contributors = getServices(IRunConfigurationContributor.class);
        // Sorts the fresh list in place. ArrayList's sort is stable, so contributors with equal
        // orders keep the order their references came in.
        contributors.sort(Comparator.comparingInt(IRunConfigurationContributor::getPreferredOrder));
        return contributors;
    }

    public static List<ReportIntegrationContribution> getReportIntegrationContributions() {
        return getServices(ReportIntegrationContribution.class);
    }

    /**
     * The console options of every contributor and integration.
     */
    public static List<ConsoleOption<?>> getConsoleOptions() {
        List<ConsoleOption<?>> options = new ArrayList<>();
        getRunConfigurationContributors().forEach(contributor -> options.addAll(contributor.getConsoleOptionList()));
        getReportIntegrationContributions().forEach(integration -> options.addAll(integration.getConsoleOptionList()));
        return options;
    }

    private static <S> List<S> getServices(Class<S> type) {
        List<S> services = new ArrayList<>();
        Bundle bundle = FrameworkUtil.getBundle(ContributionCollector.class);
        // No bundle, meaning the class was loaded outside OSGi, and no context, meaning the bundle
        // is not started, both give an empty list rather than an error.
        BundleContext context = bundle == null ? null : bundle.getBundleContext();
        if (context == null) {
            return services;
        }
        try {
            // A null filter matches every service registered under the type, and when none match
            // an empty collection comes back, so the loop simply does not run.
            for (ServiceReference<S> reference : context.getServiceReferences(type, null)) {
                S service = context.getService(reference);
                // A service can be unregistered between lookup and getService, which then gives
                // null; such services are skipped.
                if (service != null) {
                    services.add(service);
                }
            }
        } catch (InvalidSyntaxException e) {
            // no filter is given
            throw new IllegalStateException(e);
        }
        return services;
    }
}
