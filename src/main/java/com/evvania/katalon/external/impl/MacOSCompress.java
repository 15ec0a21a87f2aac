/*
 * macOS layout for the shared compression flow, where every location sits inside the application
 * bundle named by APPLICATION_NAME. Contents is the bundle's Contents folder. Resources and the
 * JRE are under Contents/Eclipse, and config is under Contents/MacOS, so the contents archive
 * covers the bundle minus those parts.
 */
package com.evvania.katalon.external.impl;

import com.evvania.katalon.external.CompressException;
import com.evvania.katalon.external.Platform;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacOSCompress extends BaseAppCompress {

    private static final String APPLICATION_NAME = "Katalon Studio.app";

    private static final Logger LOG = LoggerFactory.getLogger(MacOSCompress.class);

    public MacOSCompress(File appDir, Platform macOSPlatform, String version) {
        super(appDir, macOSPlatform, version);
    }

    @Override
    protected String getResourcesLocation() {
        // Sits inside the contents folder, which is why the base class passes it to the contents
        // archive as a folder to leave out.
        return APPLICATION_NAME + "/Contents/Eclipse/configuration/resources";
    }

    @Override
    protected String getJRELocation() {
        return APPLICATION_NAME + "/Contents/Eclipse/jre";
    }

    /**
     * Returns relative path to app's content.
     */
    @Override
    protected String getContentsLocation() {
        return APPLICATION_NAME + "/Contents";
    }

    @Override
    protected String getConfigLocation() {
        // Derived from getContentsLocation, so renaming the bundle also moves the config path that
        // the base class uses for three contents excludes.
        return getContentsLocation() + "/MacOS/config";
    }

    /**
     * Standalone run that compresses one fixed macOS build into one fixed output folder, logging
     * only the exception message on failure.
     */
    public static void main(String[] args) {
        MacOSCompress macOSCompress = new MacOSCompress(
                new File(
                        "/Users/jdoe/Documents/Work/Katalon/code/katalon/source/com.evvania.katalon.product/target/products/com.evvania.katalon.product.product/macosx/cocoa/x86_64"),
                Platform.MACOS_x86_64, "5.4.0.0");
        try {
            macOSCompress.compress(new File("/Users/jdoe/Documents/test/macosx"));
        } catch (CompressException e) {
            LOG.error(e.getMessage());
        }
    }

}
