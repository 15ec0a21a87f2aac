package com.evvania.katalon.external.util;

import java.io.File;
import java.net.URISyntaxException;

public final class ResourcesUtils {

    private ResourcesUtils() {
    }

    /**
     * The folder of the running jar; when the classes run from a folder, that folder.
     */
    public static File getJarDir() throws URISyntaxException {
        File location = new File(ResourcesUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return location.isFile() ? location.getParentFile() : location;
    }
}
