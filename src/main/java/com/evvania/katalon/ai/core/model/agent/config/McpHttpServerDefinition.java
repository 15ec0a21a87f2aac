/*
 * Describes an HTTP MCP server. The builtin factories build on the constructor by also setting the
 * title and the builtin flag, while the name goes through the parent's setName.
 */
package com.evvania.katalon.ai.core.model.agent.config;

/**
 * A server reached over MCP's streamable HTTP transport at a URL, with optional headers.
 */
public class McpHttpServerDefinition extends McpServerDefinition {

    private String url;

    private McpHttpServerHeader headers;

    public McpHttpServerDefinition(String name, String url, McpHttpServerHeader headers) {
        setName(name);
        this.url = url;
        this.headers = headers;
    }

    public static McpHttpServerDefinition builtin(String name, String label, String url) {
        // Shorthand for a built-in server with no headers; it passes null to the four-argument
        // form.
        return builtin(name, label, url, null);
    }

    public static McpHttpServerDefinition builtin(String name, String label, String url, McpHttpServerHeader headers) {
        McpHttpServerDefinition definition = new McpHttpServerDefinition(name, url, headers);
        // The label becomes the parent's title, so a built-in server can show a label other than
        // its name.
        definition.setTitle(label);
        definition.setBuiltin(true);
        return definition;
    }

    public String getUrl() {
        return url;
    }

    public McpHttpServerHeader getHeaders() {
        return headers;
    }
}
