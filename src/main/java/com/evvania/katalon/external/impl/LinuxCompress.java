/*
 * Linux layout for the shared compression flow: resources under configuration/resources, the JRE
 * under jre, config under config, and contents at the build root. Because the contents location is
 * empty, the contents archive covers the whole build folder apart from its excludes.
 */
package com.evvania.katalon.external.impl;

import com.evvania.katalon.external.CompressException;
import com.evvania.katalon.external.Platform;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxCompress extends BaseAppCompress {

    private static final Logger LOG = LoggerFactory.getLogger(LinuxCompress.class);

    public LinuxCompress(File appDir, Platform platform, String version) {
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
        // Empty means appDir itself is the contents folder and the contents extract location is
        // the root.
        return "";
    }

    @Override
    protected String getConfigLocation() {
        return "config";
    }

    /**
     * Standalone run that compresses one fixed build folder into one fixed output folder. On
     * failure it logs only the exception message, without the stack trace.
     */
    public static void main(String[] args) {
        LinuxCompress linuxCompress = new LinuxCompress(new File(
                "/Users/jdoe/Documents/Work/Katalon/code/katalon/source/com.evvania.katalon.product/target/products/com.evvania.katalon.product.product/linux/gtk/x86_64"),
                Platform.LINUX_X86_64, "5.4.0.0");
        try {
            linuxCompress.compress(new File("/Users/jdoe/Documents/test/linux"));
        } catch (CompressException e) {
            LOG.error(e.getMessage());
        }
    }
}
