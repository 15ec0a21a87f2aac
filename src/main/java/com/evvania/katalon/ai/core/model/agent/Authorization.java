/*
 * Mutable holder for one server's OAuth progress. Callers move status on from UNAUTHORIZED with
 * setStatus and record errorMessage beside it. The @JsonIgnore getters keep the registered client,
 * tokens, metadata and pending requests out of Jackson output, so a serialized Authorization
 * carries only server, status and errorMessage.
 */
package com.evvania.katalon.ai.core.model.agent;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.katalon.network.oauth.core.model.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.as.AuthorizationServerMetadata;
import com.nimbusds.oauth2.sdk.client.ClientInformation;
import com.nimbusds.oauth2.sdk.token.Tokens;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A server's OAuth state: its authorization server (host and metadata), the registered client, the requests
 * waiting for their callback (by state) and the tokens. It starts UNAUTHORIZED.
 */
public class Authorization {

    private String server;

    private AuthorizationStatus status = AuthorizationStatus.UNAUTHORIZED;

    private String errorMessage;

    private ClientInformation client;

    private Tokens tokens;

    private AuthorizationServerMetadata serverMetadata;

    /**
     * Keyed by OAuth state; AgentSession.getMcpClientByOAuthState looks a client up by checking
     * these keys. There is no setter, so callers add and remove entries on the map returned by
     * getRequests. ConcurrentHashMap rejects null keys and values.
     */
    private final Map<String, AuthorizationRequest> requests = new ConcurrentHashMap<>();

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public AuthorizationStatus getStatus() {
        return status;
    }

    public void setStatus(AuthorizationStatus status) {
        this.status = status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @JsonIgnore
    public ClientInformation getClient() {
        return client;
    }

    public void setClient(ClientInformation client) {
        this.client = client;
    }

    /**
     * Hidden from JSON along with the client and metadata, so a serialized session never carries
     * the tokens.
     */
    @JsonIgnore
    public Tokens getTokens() {
        return tokens;
    }

    public void setTokens(Tokens tokens) {
        this.tokens = tokens;
    }

    @JsonIgnore
    public AuthorizationServerMetadata getServerMetadata() {
        return serverMetadata;
    }

    public void setServerMetadata(AuthorizationServerMetadata serverMetadata) {
        this.serverMetadata = serverMetadata;
    }

    @JsonIgnore
    public Map<String, AuthorizationRequest> getRequests() {
        return requests;
    }
}
