/*
 * Contract for packing one platform build into archives in an output directory, with getters that
 * expose the archive descriptors and the application info produced by that packing.
 */
package com.evvania.katalon.external;

import java.io.File;

public interface KatalonCompress {

    public static final String JSON_EXT = "json";

    public static final String GZIP_EXT = "tar.gz";

    public void compress(File destinationDir) throws CompressException;

    public MFileInfo getResourcesCompress();

    public MFileInfo getContentsCompress();

    public MAppInfo getApplicationInfo();

}
