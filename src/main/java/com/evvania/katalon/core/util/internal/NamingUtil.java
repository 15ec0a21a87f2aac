package com.evvania.katalon.core.util.internal;

public class NamingUtil {

    private NamingUtil() {
    }

    /**
     * The name with each character that a file name may not hold on any system (\ / : * ? " < > | and control
     * characters) replaced by "_", and without leading or trailing spaces and dots.
     */
    public static String sanitizeFileName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F\\x7F]", "_").replaceAll("^[\\s.]+|[\\s.]+$", "");
    }
}
