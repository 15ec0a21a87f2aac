package com.evvania.katalon.external;

/**
 * One archive of a package: its file name, size and hash, where it is extracted, the paths it leaves alone and the
 * files that must be made executable after extraction.
 */
public class MFileInfo {

    private String location;

    private long size;

    private String hash;

    private String extractLocation;

    private String[] excludes;

    private String[] executableFiles;

    public void setLocation(String location) {
        this.location = location;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setExtractLocation(String extractLocation) {
        this.extractLocation = extractLocation;
    }

    public String[] getExcludes() {
        return excludes;
    }

    public void setExcludes(String[] excludes) {
        this.excludes = excludes;
    }

    public void setExecutableFiles(String[] executableFiles) {
        this.executableFiles = executableFiles;
    }
}
