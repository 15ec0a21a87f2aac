/*
 * Turns a throwable's stack trace, including its causes, into one string through Apache Commons
 * Lang.
 */
package com.evvania.katalon.core.util.internal;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ExceptionsUtil {

    private ExceptionsUtil() {
    }

    public static String getStackTraceForThrowable(Throwable t) {
        return ExceptionUtils.getStackTrace(t);
    }
}
