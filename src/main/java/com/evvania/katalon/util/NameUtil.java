package com.evvania.katalon.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Names of the entities of a project, which are names of files.
 */
public class NameUtil {

    private static final String INVALID_CHARACTERS = "\\/:*?\"<>|";

    private NameUtil() {
    }

    /**
     * Whether the name can name a file of the project: no space at either end, no dot at its end, none of
     * \ / : * ? " < > | and no control character; a blank name only with allowBlank.
     */
    public static boolean isValidName(String name, boolean allowBlank) {
        if (StringUtils.isBlank(name)) {
            return allowBlank;
        }
        return name.equals(name.trim()) && !name.endsWith(".")
                && name.chars().noneMatch(c -> c < 32 || INVALID_CHARACTERS.indexOf(c) >= 0);
    }
}
