/*
 * Picks the strategy for a console mode: REPORTING gets the reporting strategy and any other mode
 * gets the execution strategy. Each is made through the injector with this context, so its
 * injected fields are filled.
 */
package com.evvania.katalon.console.strategy;

import com.evvania.katalon.console.application.ConsoleMain.ConsoleMode;

import jakarta.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class ConsoleModeStrategyFactory {

    @Inject
    private IEclipseContext context;

    public ConsoleModeStrategy createStrategy(ConsoleMode mode) {
        if (mode == ConsoleMode.REPORTING) {
            return ContextInjectionFactory.make(ReportingConsoleModeStrategy.class, context);
        }
        return ContextInjectionFactory.make(ExecutionConsoleModeStrategy.class, context);
    }
}
