/*
 * Keeps one process-wide list of console launchers behind a singleton. Every read and write of the
 * list is synchronized on the list itself. The lock is never held while a launcher starts. Callers
 * get sorted copies rather than the live list. Launchers leave the list only when a start fails or
 * when they are terminated and removeAllTerminated is called.
 */
package com.evvania.katalon.execution.launcher.manager;

import com.evvania.katalon.execution.launcher.ConsoleLauncher;
import com.evvania.katalon.execution.launcher.ConsoleLauncher.LauncherStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The launchers of this process, from start until they are removed once terminated.
 */
public class LauncherManager {

    private static final LauncherManager INSTANCE = new LauncherManager();

    private final List<ConsoleLauncher> launchers = new ArrayList<>();

    private LauncherManager() {
    }

    public static LauncherManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the launcher and keeps it.
     */
    public void addLauncher(ConsoleLauncher launcher) throws IOException {
        // The launcher is listed before it starts, so it shows as WAITING while its start runs,
        // and the lock is released before the setting file is written and the process started.
        synchronized (launchers) {
            launchers.add(launcher);
        }
        try {
            launcher.start();
        } catch (IOException e) {
            // A failed start takes the launcher out again and rethrows, so the list never keeps a
            // launcher whose process did not start.
            synchronized (launchers) {
                launchers.remove(launcher);
            }
            throw e;
        }
    }

    /**
     * In the order they were made.
     */
    public List<ConsoleLauncher> getSortedLaunchers() {
        synchronized (launchers) {
            // The copy is made under the lock, so callers sort and iterate without it; launchers
            // made with orders 3 then 1 come back as 1, 3.
            List<ConsoleLauncher> sorted = new ArrayList<>(launchers);
            sorted.sort(Comparator.comparingLong(ConsoleLauncher::getOrder));
            return sorted;
        }
    }

    public boolean isAnyLauncherRunning() {
        return getSortedLaunchers().stream().anyMatch(launcher -> launcher.getStatus() == LauncherStatus.RUNNING);
    }

    public void removeAllTerminated() {
        synchronized (launchers) {
            // WAITING and RUNNING launchers stay; each launcher's status is read under its own
            // lock while the list lock is held.
            launchers.removeIf(launcher -> launcher.getStatus() == LauncherStatus.TERMINATED);
        }
    }
}
