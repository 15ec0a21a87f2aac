package com.evvania.katalon.ai.core.model.exception;

/**
 * An MCP server answered 401: it wants a (new) access token.
 */
public class McpClientUnauthorizedException extends McpClientException {

    private static final long serialVersionUID = 1L;

    public McpClientUnauthorizedException(String message) {
        super(message);
    }
}
