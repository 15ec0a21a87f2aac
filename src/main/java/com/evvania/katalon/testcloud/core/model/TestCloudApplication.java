package com.evvania.katalon.testcloud.core.model;

import java.time.LocalDateTime;

/**
 * A mobile app uploaded to the cloud device service, which a native mobile session installs and starts.
 */
public class TestCloudApplication {

    private String id;

    private String name;

    private String platform;

    private String version;

    private LocalDateTime uploadedAt;

    public String getId() {
        return id;
    }
}
