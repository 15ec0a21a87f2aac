/*
 * Windows layout for the shared compression flow, with the same relative locations as the Linux
 * variant: resources under configuration/resources, the JRE under jre, config under config, and
 * contents at the build root.
 */
package com.evvania.katalon.external.impl;

import com.evvania.katalon.external.CompressException;
import com.evvania.katalon.external.Platform;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Win32Compress extends BaseAppCompress {

    private static final Logger LOG = LoggerFactory.getLogger(Win32Compress.class);

    public Win32Compress(File appDir, Platform platform, String version) {
        super(appDir, platform, version);
    }

    @Override
    protected String getResourcesLocation() {
        return "configuration/resources";
    }

    @Override
    protected String getJRELocation() {
        return "jre";
    }

    @Override
    protected String getContentsLocation() {
        // Empty means the whole build folder is packed as contents, apart from the resources, JRE
        // and config excludes.
        return "";
    }

    @Override
    protected String getConfigLocation() {
        return "config";
    }

    /**
     * Standalone run that compresses one fixed Windows build into one fixed output folder, logging
     * only the exception message on failure.
     */
    public static void main(String[] args) {
        Win32Compress win32Compress = new Win32Compress(new File(
                "/Users/jdoe/Documents/Work/Katalon/code/katalon/source/com.evvania.katalon.product/target/products/com.evvania.katalon.product.product/win32/win32/x86_64"),
                Platform.WIN32_X86_64, "5.4.0.0");
        try {
            win32Compress.compress(new File("/Users/jdoe/Documents/test/win32"));
        } catch (CompressException e) {
            LOG.error(e.getMessage());
        }
    }

}
