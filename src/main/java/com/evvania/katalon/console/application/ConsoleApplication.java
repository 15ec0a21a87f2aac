package com.evvania.katalon.console.application;

import com.evvania.katalon.application.ApplicationBootstrap;
import com.evvania.katalon.core.model.RunningMode;
import com.evvania.katalon.core.util.ApplicationRunningMode;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;

/**
 * The console runner: starts the platform, runs {@link ConsoleMain} with the arguments and exits with its code. A
 * shutdown (the end of the run, Ctrl+C, a kill) stops every launcher and releases the licence.
 */
public class ConsoleApplication {

    public static void main(String[] args) throws Exception {
        System.exit(start().launch(args));
    }

    /**
     * Starts the platform in console mode and makes the console runner with the injector.
     */
    public static ConsoleMain start() throws Exception {
        ApplicationBootstrap.start();
        ApplicationRunningMode.set(RunningMode.CONSOLE);
        ConsoleMain consoleMain = ContextInjectionFactory.make(ConsoleMain.class,
                ApplicationBootstrap.getServiceContext().createChild());
        Runtime.getRuntime().addShutdownHook(new Thread(consoleMain::stopConsoleProcess, "console-stop"));
        return consoleMain;
    }
}
