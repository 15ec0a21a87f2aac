package com.evvania.katalon.core.util;

import com.evvania.katalon.core.model.RunningMode;

/**
 * The running mode of this process, set once by the start that launched it; the studio is the default.
 */
public class ApplicationRunningMode {

    private static volatile RunningMode runningMode = RunningMode.GUI;

    private ApplicationRunningMode() {
    }

    public static RunningMode get() {
        return runningMode;
    }

    public static void set(RunningMode mode) {
        runningMode = mode;
    }
}
