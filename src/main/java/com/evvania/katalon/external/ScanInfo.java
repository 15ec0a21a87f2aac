package com.evvania.katalon.external;

/**
 * Content of scan_info.json: where the platform builds are, where the packages go, and their version.
 */
public class ScanInfo {

    private String destDir;

    private String buildDir;

    private String version;

    public String getDestDir() {
        return destDir;
    }

    public String getBuildDir() {
        return buildDir;
    }

    public String getVersion() {
        return version;
    }
}
