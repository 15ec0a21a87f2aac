package com.evvania.katalon.ai.core.services;

import com.evvania.katalon.ai.core.model.agent.AgentSetting;
import com.evvania.katalon.ai.core.model.agent.config.McpSetting;
import com.evvania.katalon.ai.core.model.chat.AgentProfile;

/**
 * Keeps an agent profile's MCP servers and agent settings with the project (the project file's location;
 * null when no project is open).
 */
public interface IAgentSettingsStore {

    McpSetting loadMcpSetting(String projectLocation, AgentProfile agentProfile);

    void saveMcpSetting(String projectLocation, AgentProfile agentProfile, McpSetting mcpSetting);

    AgentSetting loadAgentSetting(String projectLocation, AgentProfile agentProfile);

    void saveAgentSetting(String projectLocation, AgentProfile agentProfile, AgentSetting agentSetting);
}
