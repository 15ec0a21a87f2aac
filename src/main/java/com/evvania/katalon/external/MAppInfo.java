package com.evvania.katalon.external;

import java.util.List;

/**
 * Content of app_info.json: the platform, the version and the archives of one package.
 */
public class MAppInfo {

    private String platform;

    private String version;

    private List<MFileInfo> files;

    public MAppInfo(String platform, String version, List<MFileInfo> files) {
        this.platform = platform;
        this.version = version;
        this.files = files;
    }

    public List<MFileInfo> getFiles() {
        return files;
    }
}
