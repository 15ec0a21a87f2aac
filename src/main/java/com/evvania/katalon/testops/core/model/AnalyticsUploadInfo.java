package com.evvania.katalon.testops.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Where one file may be uploaded: the URL to PUT it to, and the path the server knows it by afterwards.
 */
public class AnalyticsUploadInfo {

    @JsonProperty
    private String uploadUrl;

    @JsonProperty
    private String path;

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getPath() {
        return path;
    }
}
