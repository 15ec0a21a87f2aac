package com.evvania.katalon.common;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * The product's version, build and edition, from the about.properties it ships with.
 */
public class About {

    private static final Properties ABOUT = load();

    private About() {
    }

    public static String version() {
        return ABOUT.getProperty("version", "");
    }

    /**
     * The version's first three parts, e.g. "1.2.3" for "1.2.3.rc1".
     */
    public static String releaseVersion() {
        String[] parts = version().split("\\.");
        return String.join(".", Arrays.copyOf(parts, Math.min(parts.length, 3)));
    }

    public static String build() {
        return ABOUT.getProperty("build", "");
    }

    public static String edition() {
        return ABOUT.getProperty("edition", "");
    }

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = About.class.getResourceAsStream("about.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (Exception e) {
            // an empty about
        }
        return properties;
    }
}
