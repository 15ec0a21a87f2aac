package com.evvania.katalon.ai.core.model;

/**
 * An endpoint of an API to generate tests for: its HTTP method and path.
 */
public class ApiEndpoint {

    private final String method;

    private final String path;

    public ApiEndpoint(String method, String path) {
        this.method = method;
        this.path = path;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }
}
