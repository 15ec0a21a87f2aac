package com.evvania.katalon.ai.core.services;

import com.evvania.katalon.ai.core.model.agent.AgentSetting;
import com.evvania.katalon.ai.core.model.agent.config.McpSetting;

/**
 * The chat's agent settings and the user's MCP servers, of the open project.
 */
public interface IAgentPreferences {

    AgentSetting loadAgentSetting();

    void saveAgentSetting(AgentSetting agentSetting);

    McpSetting loadMcpSetting();
}
