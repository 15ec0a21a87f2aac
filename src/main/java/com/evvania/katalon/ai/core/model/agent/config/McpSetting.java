package com.evvania.katalon.ai.core.model.agent.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The MCP servers of an agent profile.
 */
public class McpSetting {

    private List<McpServerDefinition> servers = new ArrayList<>();

    public List<McpServerDefinition> getServers() {
        return servers;
    }

    public void setServers(List<McpServerDefinition> servers) {
        this.servers = servers;
    }

    /**
     * Adds the server, in place of a server of the same name.
     */
    public void addServer(McpServerDefinition server) {
        servers.removeIf(existing -> existing.getName() != null && existing.getName().equals(server.getName()));
        servers.add(server);
    }

    public void addServers(List<McpServerDefinition> servers) {
        this.servers.addAll(servers);
    }

    /**
     * As JSON, for the chat's settings page; "{}" when it cannot be written.
     */
    public String toJson() {
        try {
            return new ObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            return "{}";
        }
    }
}
