/*
 * Per-server record inside an AgentSession. It starts DISCONNECTED with an empty tool list, and
 * callers update its status, error, authorization and tools as the connection proceeds. The server
 * name is fixed at construction and is the key for AgentSession.getMcpClient.
 */
package com.evvania.katalon.ai.core.model.agent;

import com.evvania.katalon.ai.core.model.exception.McpClientException;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.List;

/**
 * A session's view of one MCP server: its connection status, last error, OAuth state and the tools it offers.
 */
public class McpClient {

    private final String server;

    private McpServerConnectionStatus status = McpServerConnectionStatus.DISCONNECTED;

    private boolean builtin;

    /**
     * Null for a server without OAuth state; getMcpClientByOAuthState skips such clients.
     */
    private Authorization authorization;

    /**
     * Never null: it starts empty and the setter turns null into an empty list, so callers can
     * iterate it without a check.
     */
    private List<McpSchema.Tool> availableTools = new ArrayList<>();

    private McpClientException connectionError;

    public McpClient(String server) {
        this.server = server;
    }

    public String getServer() {
        return server;
    }

    public McpServerConnectionStatus getStatus() {
        return status;
    }

    public void setStatus(McpServerConnectionStatus status) {
        this.status = status;
    }

    public boolean isBuiltin() {
        return builtin;
    }

    public void setBuiltin(boolean builtin) {
        this.builtin = builtin;
    }

    public Authorization getAuthorization() {
        return authorization;
    }

    public void setAuthorization(Authorization authorization) {
        this.authorization = authorization;
    }

    public List<McpSchema.Tool> getAvailableTools() {
        return availableTools;
    }

    public void setAvailableTools(List<McpSchema.Tool> availableTools) {
        // A non-null list is kept as given, so later changes the caller makes to it show here.
        this.availableTools = availableTools != null ? availableTools : new ArrayList<>();
    }

    public McpClientException getConnectionError() {
        return connectionError;
    }

    public void setConnectionError(McpClientException connectionError) {
        this.connectionError = connectionError;
    }
}
