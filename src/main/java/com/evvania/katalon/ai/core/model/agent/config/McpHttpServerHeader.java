package com.evvania.katalon.ai.core.model.agent.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The HTTP headers sent with every request to a server, e.g. an Authorization header with a personal token.
 */
public class McpHttpServerHeader {

    private final Map<String, String> headerParams = new LinkedHashMap<>();

    public Map<String, String> getHeaderParams() {
        return headerParams;
    }

    public void setHeaderParams(String key, String value) {
        headerParams.put(key, value);
    }
}
