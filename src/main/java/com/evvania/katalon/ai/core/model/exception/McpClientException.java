package com.evvania.katalon.ai.core.model.exception;

/**
 * An MCP server could not be connected, listed or called, or its stored OAuth data could not be kept.
 */
public class McpClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public McpClientException(String message) {
        super(message);
    }

    public McpClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
