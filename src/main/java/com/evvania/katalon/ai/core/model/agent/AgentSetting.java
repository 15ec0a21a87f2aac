package com.evvania.katalon.ai.core.model.agent;

import com.evvania.katalon.ai.core.model.agent.config.McpServerSetting;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * An agent profile's settings: the most tool calls of one turn before the user is asked (0: no limit),
 * approving every tool call without asking, choosing the servers of each question (smart tool selection), the
 * disabled servers, and each server's approved and deselected tools.
 */
public class AgentSetting {

    private static final int DEFAULT_MAX_TOOL_CALLS = 20;

    private int maxToolCalls = DEFAULT_MAX_TOOL_CALLS;

    private boolean autoToolApproval;

    private boolean smartToolSelection;

    private List<String> disabledServers = new ArrayList<>();

    private List<McpServerSetting> mcpServerSettings = new ArrayList<>();

    public int getMaxToolCalls() {
        return maxToolCalls;
    }

    public void setMaxToolCalls(int maxToolCalls) {
        this.maxToolCalls = maxToolCalls;
    }

    public boolean isAutoToolApproval() {
        return autoToolApproval;
    }

    public void setAutoToolApproval(boolean autoToolApproval) {
        this.autoToolApproval = autoToolApproval;
    }

    public boolean isSmartToolSelection() {
        return smartToolSelection;
    }

    public void setSmartToolSelection(boolean smartToolSelection) {
        this.smartToolSelection = smartToolSelection;
    }

    public List<String> getDisabledServers() {
        return disabledServers;
    }

    public void addDisabledServer(String server) {
        if (!disabledServers.contains(server)) {
            disabledServers.add(server);
        }
    }

    public void removeDisabledServer(String server) {
        disabledServers.remove(server);
    }

    public List<McpServerSetting> getMcpServerSettings() {
        return mcpServerSettings;
    }

    public void addMcpServerSettings(McpServerSetting mcpServerSetting) {
        mcpServerSettings.add(mcpServerSetting);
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
