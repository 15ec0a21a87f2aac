package com.evvania.katalon.execution.util;

public class ExecutionUtil {

    /**
     * The name that the console launcher of the product gives itself in the "eclipse.launcher.name" property.
     */
    public static final String CONSOLE_LAUNCHER_NAME = "katalonc";

    private ExecutionUtil() {
    }

    /**
     * Whether the process was started by the console launcher.
     */
    public static boolean isRunningInKatalonC() {
        return CONSOLE_LAUNCHER_NAME.equalsIgnoreCase(System.getProperty("eclipse.launcher.name"));
    }
}
