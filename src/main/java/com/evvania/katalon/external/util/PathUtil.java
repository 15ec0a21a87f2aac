package com.evvania.katalon.external.util;

import java.nio.file.Paths;

public final class PathUtil {

    private PathUtil() {
    }

    /**
     * The path of absolutePath under baseDir, with "/" between its parts whatever the system's separator.
     */
    public static String absoluteToRelativePath(String absolutePath, String baseDir) {
        return Paths.get(baseDir).relativize(Paths.get(absolutePath)).toString().replace('\\', '/');
    }
}
