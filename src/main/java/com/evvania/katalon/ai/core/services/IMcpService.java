/*
 * Declares the MCP client side, with servers keyed by name. A caller connects a server definition
 * with a token and headers, then initializes the server and lists its tools through futures, and
 * calls tools. OAuth client registrations and tokens are loaded, saved and removed per server
 * name.
 */
package com.evvania.katalon.ai.core.services;

import com.evvania.katalon.ai.core.model.agent.ToolCallMessage;
import com.evvania.katalon.ai.core.model.agent.config.McpServerDefinition;
import com.evvania.katalon.ai.core.model.exception.McpClientException;
import com.evvania.katalon.util.collections.Pair;
import com.nimbusds.oauth2.sdk.client.ClientInformation;
import com.nimbusds.oauth2.sdk.token.Tokens;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The connections to MCP servers, by server name, and each server's stored OAuth client and tokens.
 */
public interface IMcpService {

    /**
     * connectServer is the only method that takes the whole server definition; the other methods
     * take just a String for the server.
     */
    void connectServer(McpServerDefinition server, String token, Map<String, String> headers)
            throws McpClientException;

    CompletableFuture<?> initialize(String server);

    boolean isConnected(String server);

    CompletableFuture<List<McpSchema.Tool>> getTools(String server);

    /** The call's output text, and whether the tool reported an error. */
    CompletableFuture<Pair<String, Boolean>> callTool(ToolCallMessage toolCallMessage);

    void disconnectServer(String server);

    ClientInformation loadOAuthClient(String server) throws McpClientException;

    void saveOAuthClient(String server, ClientInformation client) throws McpClientException;

    Tokens loadOauthTokens(String server) throws McpClientException;

    void saveOAuthTokens(String server, Tokens tokens) throws McpClientException;

    void removeOAuthInfo(String server) throws McpClientException;
}
