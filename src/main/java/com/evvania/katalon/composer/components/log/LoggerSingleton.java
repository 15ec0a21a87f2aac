/*
 * Forwards error and info messages to LogUtil through static methods.
 */
package com.evvania.katalon.composer.components.log;

import com.evvania.katalon.logging.LogUtil;

/**
 * The log of the composer; it writes through the program's log.
 */
public class LoggerSingleton {

    /**
     * Created eagerly; the static log methods do not use it.
     */
    private static final LoggerSingleton instance = new LoggerSingleton();

    public static LoggerSingleton getInstance() {
        return instance;
    }

    public static void logError(Throwable t) {
        LogUtil.logError(t);
    }

    public static void logError(String message) {
        LogUtil.logError(message);
    }

    public static void logInfo(String message) {
        LogUtil.logInfo(message);
    }
}
