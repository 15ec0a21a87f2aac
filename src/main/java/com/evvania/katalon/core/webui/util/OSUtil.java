/*
 * Reports whether the program runs on macOS, through commons-lang's SystemUtils.
 */
package com.evvania.katalon.core.webui.util;

import org.apache.commons.lang3.SystemUtils;

public class OSUtil {

    private OSUtil() {
    }

    public static boolean isMac() {
        return SystemUtils.IS_OS_MAC;
    }
}
