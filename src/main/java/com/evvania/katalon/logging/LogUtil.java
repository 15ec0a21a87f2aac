/*
 * Sends the program's messages to two places. Errors and information go to one SLF4J logger named
 * for the root package. Console lines go straight to standard output or standard error. The
 * printAndLogError pair first writes the message and the full stack trace to standard error, then
 * logs the same throwable, so one failure shows on the console and in the log.
 */
package com.evvania.katalon.logging;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's log: errors and information go to the log, console lines go to the standard streams.
 */
public class LogUtil {

    private static final Logger logger = LoggerFactory.getLogger("com.evvania.katalon");

    private LogUtil() {
    }

    public static void logError(String message) {
        logger.error(message);
    }

    public static void logError(Throwable t) {
        logger.error(t.getMessage(), t);
    }

    public static void logError(Throwable t, String message) {
        logger.error(message, t);
    }

    public static void logInfo(String message) {
        logger.info(message);
    }

    public static void printOutputLine(String line) {
        System.out.println(line);
    }

    public static void printErrorLine(String line) {
        System.err.println(line);
    }

    public static void printAndLogError(Throwable t) {
        // The throwable's own message may be null; string concatenation then starts the console
        // line with "null".
        printAndLogError(t, t.getMessage());
    }

    public static void printAndLogError(Throwable t, String message) {
        printErrorLine(message + System.lineSeparator() + ExceptionUtils.getStackTrace(t));
        logError(t, message);
    }
}
