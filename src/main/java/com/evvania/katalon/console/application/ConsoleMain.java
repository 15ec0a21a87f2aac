/*
 * Runs the console application and turns its outcome into a process exit code. launch checks the
 * environment, builds a launcher entity from the command line and any argument file, and shares
 * the parsed options with ArgumentOptionsHandler and ArgumentSettingStore. It then picks a
 * ConsoleMode from the "mode" option and hands the entity to that mode's strategy. Whatever
 * happens, its finally block ends the license-check schedule, deactivates and removes terminated
 * launchers. stopConsoleProcess is a separate shutdown path: it stops every launcher, waits up to
 * about a minute, then deactivates.
 */
package com.evvania.katalon.console.application;

import com.katalon.settings.domain.registry.stores.ArgumentSettingStore;
import com.evvania.katalon.console.entity.ConsoleLauncherEntity;
import com.evvania.katalon.console.handlers.ActivationHandler;
import com.evvania.katalon.console.handlers.ArgumentOptionsHandler;
import com.evvania.katalon.console.handlers.FileReader;
import com.evvania.katalon.console.strategy.ConsoleModeStrategy;
import com.evvania.katalon.console.strategy.ConsoleModeStrategyFactory;
import com.evvania.katalon.execution.constants.ExecutionMessageConstants;
import com.evvania.katalon.execution.core.exceptions.ExecutionException;
import com.evvania.katalon.execution.exception.InvalidConsoleArgumentException;
import com.evvania.katalon.execution.launcher.manager.LauncherManager;
import com.evvania.katalon.execution.util.ExecutionUtil;
import com.evvania.katalon.logging.LogUtil;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Duration;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class ConsoleMain {
    
    /**
     * Injected by the container; both launch and stopConsoleProcess call deactivate on it, so it
     * may run on both paths.
     */
    @Inject
    private ActivationHandler activator;

    @Inject
    private ConsoleModeStrategyFactory strategyFactory;

    /**
     * Console modes selectable through the "mode" argument
     */
    public enum ConsoleMode {
        EXECUTION("execution"),
        REPORTING("reporting");
        
        private final String mode;
        
        ConsoleMode(String mode) {
            this.mode = mode;
        }
        
        public String getMode() {
            return mode;
        }
        
        /**
         * Matching ignores case and surrounding spaces, so " Reporting " becomes "reporting" and
         * returns REPORTING. Null, blank or unknown text such as "report" falls back to EXECUTION
         * rather than failing.
         */
        public static ConsoleMode fromString(String mode) {
            if (mode == null || mode.trim().isEmpty()) {
                return EXECUTION;
            }
            // Locale.ROOT keeps the lowercasing the same whatever the default locale is, so
            // letters such as "I" always map to the plain ASCII forms used by the mode names.
            String normalizedMode = mode.toLowerCase(java.util.Locale.ROOT).trim();
            for (ConsoleMode consoleMode : values()) {
                if (consoleMode.getMode().equals(normalizedMode)) {
                    return consoleMode;
                }
            }
            return EXECUTION;
        }
        
        @Override
        public String toString() {
            return mode;
        }
    }

    /**
     * Volatile so that a stop requested on one thread is seen by later calls from other threads.
     */
    private volatile boolean stopFlag = false;

    /**
     * Returns 200 as a "go on" value, or 4 when the code is neither in development mode nor
     * running in KatalonC. launch returns the 4 directly as the exit code.
     */
    private int checkingEnvironment() {
        boolean isDevelopmentMode = Platform.inDevelopmentMode();
        boolean isRunningInKatalonC = ExecutionUtil.isRunningInKatalonC();
        if (!isDevelopmentMode && !isRunningInKatalonC) {
            LogUtil.printErrorLine(ExecutionMessageConstants.ACTIVATE_MOVE_TO_KATALONC);
            return 4;
        }
        return 200;
    }

    public void stopConsoleProcess() {
        if (stopFlag) {
            return;
        }
        // The flag is set before any stopping work, so a call made after this point returns at
        // once instead of stopping launchers again.
        stopFlag = true;
        
        // always stop all launchers or process;
        alwaysStopAllLaunchers();
        
        // wait for a maximum of 1 minute
        waitForLaunchersToFinishOrTimeoutInMinute(Duration.ofMinutes(1));
        
        // end processes
        try {
            // Failures are printed and logged but not rethrown, so shutdown still finishes.
            activator.deactivate();
        } catch (Exception e) {
            LogUtil.printErrorLine(e.getMessage());
            LogUtil.logError(e);
        }
    }

    /**
     * Main launch method, delegating to the strategy of the selected console mode
     * @param arguments Command line arguments
     * @return Exit code
     */
    public int launch(final String[] arguments) {
        // Exit codes: the strategy's own code on success, 4 for the environment check or a bad
        // argument, 5 for a bad project argument, and 2 for any other failure.
        try {
            // check for Katalon environment
            int code = checkingEnvironment();
            if (code != 200) {
                return code;
            }
            
            // init console launcher entity
            ConsoleLauncherEntity consoleLauncherEntity = new ConsoleLauncherEntity(arguments);
            // load arguments from file
            loadArgumentsFromFile(consoleLauncherEntity);
            
            // load arguments into ArgumentSettingStore
            ArgumentSettingStore argumentSettingStore = ArgumentSettingStore.getInstance();
            // When the store is missing, the options still reach ArgumentOptionsHandler through
            // loadArgumentsFromFile; only this store is skipped.
            if (argumentSettingStore != null) {
                argumentSettingStore.setOptions(consoleLauncherEntity.getOptions());
            } else {
                LogUtil.logError("ArgumentSettingStore is not available. Command-line arguments will not be loaded into the store.");
            }
            
            // determine console mode
            ConsoleMode mode = ConsoleMode.EXECUTION; // default
            // String.valueOf turns a null option value into the text "null", which fromString maps
            // to EXECUTION.
            if (consoleLauncherEntity.getOptions().has("mode")) {
                String modeString = String.valueOf(consoleLauncherEntity.getOptions().valueOf("mode"));
                mode = ConsoleMode.fromString(modeString);
            }
            
            // get appropriate strategy and execute
            ConsoleModeStrategy strategy = strategyFactory.createStrategy(mode);
            int exitCode = strategy.execute(consoleLauncherEntity);
            
            // return results
            return exitCode;
            
        } catch (InvalidConsoleArgumentException e) {
            LogUtil.printErrorLine(e.getMessage());
            // Only an invalid PROJECT argument gets 5; every other invalid argument gets 4.
            return e.getArgument() == InvalidConsoleArgumentException.ConsoleArgument.PROJECT 
                ? 5
                : 4;
                
        } catch (ExecutionException e) {
            // print only the message for a failed test suite execution
            if (e.getMessage().contains("Cannot execute this test suite")) {
                // A test suite that cannot run is reported by its message alone. Any other
                // ExecutionException prints a full stack trace, and both return 2.
                LogUtil.printErrorLine(e.getMessage());
                return 2;
            }
            
            LogUtil.printErrorLine(ExceptionUtils.getStackTrace(e));
            return 2;
            
        } catch (Throwable e) {
            // Catching Throwable means errors, not only exceptions, become exit code 2 instead of
            // escaping launch.
            LogUtil.printErrorLine(ExceptionUtils.getStackTrace(e));
            return 2;
            
        } finally {
            // stop schedule check license
            activator.endScheduleCheckLicense();
            
            // deactivate
            try {
                // This runs on every exit path, including the early return of 4. Its failure is
                // printed, so it cannot replace the chosen exit code.
                activator.deactivate();
            } catch (Exception ex) {
                LogUtil.printErrorLine(ex.getMessage());
            }
            
            // remove all terminated processes
            removeAllTerminatedLaunchers();
        }
    }

    /**
     * Loads command line arguments from file into the console launcher entity
     * @param consoleLauncherEntity the console launcher entity to populate
     * @throws Exception if file reading fails
     */
    private void loadArgumentsFromFile(ConsoleLauncherEntity consoleLauncherEntity) throws Exception {
        // The file is read before updateOptions runs. Only after that update are the options
        // handed to ArgumentOptionsHandler, so the file's arguments are read before the options
        // are shared.
        FileReader.readArgumentFromFile(consoleLauncherEntity);
        consoleLauncherEntity.updateOptions();
        ArgumentOptionsHandler.getInstance().setOptions(consoleLauncherEntity.getOptions());
    }

    /**
     * stop all launchers regardless of their status
     */
    private void alwaysStopAllLaunchers() {
        try {
            // Each launcher is stopped inside its own try, so one failure is logged and the rest
            // are still stopped. The outer catch covers a failure while getting the list.
            LauncherManager.getInstance().getSortedLaunchers().forEach(launcher -> {
                try {
                    launcher.stop();
                } catch (Throwable e) {
                    LogUtil.logError("Error while stopping launcher: " + launcher.getName());
                    LogUtil.logError(e);
                }
            });
        } catch (Throwable e) {
            LogUtil.logError("Error while stopping all launchers");
            LogUtil.logError(e);
        }
    }

    /**
     * wait for launchers to finish or timeout, polling every 100 milliseconds
     */
    private void waitForLaunchersToFinishOrTimeoutInMinute(Duration maxWaitTimeInMinute) {
        Duration pollInterval = Duration.ofMillis(100);
        long pollIntervalMs = pollInterval.toMillis();
        // With one minute this gives 60000 / 100 = 600. The loop breaks once count exceeds 600, so
        // there are at most 601 sleeps, about 60.1 seconds.
        long maxPollingCounts = maxWaitTimeInMinute.toMillis() / pollIntervalMs;
        int count = 0;
        
        try {
            while (true) {
                // The running check comes before each sleep, so the wait ends as soon as no
                // launcher is running, even on the first pass.
                if (!LauncherManager.getInstance().isAnyLauncherRunning()) {
                    break;
                }
                
                Thread.sleep(pollIntervalMs);
                
                count++;
                if (count > maxPollingCounts) {
                    break;
                }
            }
        } catch (InterruptedException e) {
            // Restore interrupted status and log the interruption
            LogUtil.logError("Thread interrupted while waiting for processes to finish");
            LogUtil.logError(e);
            // The interrupt flag is restored so callers further up can still see that the thread
            // was interrupted.
            Thread.currentThread().interrupt();
        } catch (Throwable e) {
            LogUtil.logError("Error while waiting for launchers to finish or timeout");
            LogUtil.logError(e);
        }
    }

    /**
     * remove all terminated launchers
     */
    private void removeAllTerminatedLaunchers() {
        try {
            // Failures are only logged, so this cleanup in launch's finally block never changes
            // the exit code.
            LauncherManager.getInstance().removeAllTerminated();
        } catch (Throwable e) {
            LogUtil.logError("Error while removing terminated launchers");
            LogUtil.logError(e);
        }
    }
}
