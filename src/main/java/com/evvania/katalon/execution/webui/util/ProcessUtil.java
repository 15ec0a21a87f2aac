/*
 * Ends browser and driver processes below a given process. It walks every descendant and matches
 * the file name of each one's executable exactly, case included, against a fixed set. The sets
 * cover the names used on Windows, macOS and Linux. A match gets a normal destroy request, which
 * does not force the process to end. dumpChildProcesses logs the same tree for inspection.
 */
package com.evvania.katalon.execution.webui.util;

import com.evvania.katalon.logging.LogUtil;

import java.nio.file.Paths;
import java.util.Set;

/**
 * Ends the browsers and drivers that a process started (its descendants), by their executable's name.
 */
public class ProcessUtil {

    private ProcessUtil() {
    }

    public static void terminateFirefoxBrowsers(ProcessHandle parent) {
        terminate(parent, Set.of("firefox", "firefox-bin", "firefox.exe"));
    }

    public static void terminateGeckoDrivers(ProcessHandle parent) {
        terminate(parent, Set.of("geckodriver", "geckodriver.exe"));
    }

    public static void terminateChromeBrowsers(ProcessHandle parent) {
        // Each name must equal the executable's file name exactly, so "Google Chrome" matches the
        // macOS executable and "chrome.exe" the Windows one.
        terminate(parent, Set.of("chrome", "google-chrome", "Google Chrome", "chrome.exe"));
    }

    public static void terminateChromeDrivers(ProcessHandle parent) {
        terminate(parent, Set.of("chromedriver", "chromedriver.exe"));
    }

    public static void terminateMsedgeBrowsers(ProcessHandle parent) {
        terminate(parent, Set.of("msedge", "microsoft-edge", "Microsoft Edge", "msedge.exe"));
    }

    public static void terminateMsedgeDrivers(ProcessHandle parent) {
        terminate(parent, Set.of("msedgedriver", "msedgedriver.exe"));
    }

    /**
     * Logs the process and its descendants, one a line, indented by depth.
     */
    public static void dumpChildProcesses(ProcessHandle process, int depth) {
        LogUtil.logInfo("  ".repeat(depth) + process.pid() + " " + process.info().command().orElse("?"));
        // Goes down child by child, so the log is depth-first, with each process under its parent.
        process.children().forEach(child -> dumpChildProcesses(child, depth + 1));
    }

    private static void terminate(ProcessHandle parent, Set<String> names) {
        // descendants() covers every level below the parent. A process whose command the system
        // does not report gives an empty Optional and is skipped by orElse(false).
        parent.descendants()
                .filter(process -> process.info().command()
                        .map(command -> names.contains(Paths.get(command).getFileName().toString()))
                        .orElse(false))
                .forEach(process -> {
                    LogUtil.logInfo("Terminate " + process.pid() + " " + process.info().command().orElse("?"));
                    // destroy only requests termination and returns without waiting for the
                    // process to exit.
                    process.destroy();
                });
    }
}
