/*
 * Wraps an SLF4J logger named after the given class and passes warnings on to it.
 */
package com.evvania.katalon.core.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The log of a class of the execution side.
 */
public class KeywordLogger {

    private final Logger logger;

    private KeywordLogger(Class<?> clazz) {
        this.logger = LoggerFactory.getLogger(clazz);
    }

    /**
     * Builds a new wrapper on each call rather than keeping one per class.
     */
    public static KeywordLogger getInstance(Class<?> clazz) {
        return new KeywordLogger(clazz);
    }

    public void logWarning(String message) {
        logger.warn(message);
    }
}
