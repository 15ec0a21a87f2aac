package com.evvania.katalon.core.util.internal;

import com.evvania.katalon.core.model.RunningMode;
import com.evvania.katalon.core.util.ApplicationRunningMode;

/**
 * What this process is.
 */
public class ProcessUtil {

    private ProcessUtil() {
    }

    /**
     * Whether this process is the runtime engine, the console runner, rather than the studio.
     */
    public static boolean isKRE() {
        return ApplicationRunningMode.get() == RunningMode.CONSOLE;
    }
}
