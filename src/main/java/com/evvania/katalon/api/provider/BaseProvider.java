package com.evvania.katalon.api.provider;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds a server's API URLs from its base URL.
 */
public class BaseProvider {

    protected String baseUrl;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    protected String getApiURI(String baseUrl, String path) {
        return StringUtils.removeEnd(baseUrl, "/") + path;
    }
}
