package com.evvania.katalon.ai.core.model.agent.config;

/**
 * A server reached over MCP's HTTP+SSE transport: the URL of its event stream, with optional headers.
 */
public class McpSseServerDefinition extends McpServerDefinition {

    private String url;

    private McpHttpServerHeader headers;

    public McpSseServerDefinition(String name, String url, McpHttpServerHeader headers) {
        setName(name);
        this.url = url;
        this.headers = headers;
    }

    public String getUrl() {
        return url;
    }

    public McpHttpServerHeader getHeaders() {
        return headers;
    }
}
