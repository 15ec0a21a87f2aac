/*
 * Reads and writes the chat agent's settings and MCP servers through the injected settings store,
 * using the default agent profile and the location of the project open at the time of each call.
 * Nothing is cached: every call asks the project controller again, so after a project switch later
 * calls touch the new project's files.
 */
package com.evvania.katalon.ai.services;

import com.evvania.katalon.ai.core.model.agent.AgentSetting;
import com.evvania.katalon.ai.core.model.agent.config.McpSetting;
import com.evvania.katalon.ai.core.model.chat.AgentProfile;
import com.evvania.katalon.ai.core.services.IAgentPreferences;
import com.evvania.katalon.ai.core.services.IAgentSettingsStore;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.entity.project.ProjectEntity;

import jakarta.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * The chat agent's settings and the user's MCP servers: those of the default agent profile in the open project
 * (without one, the user's own).
 */
@Creatable
public class AgentPreferences implements IAgentPreferences {

    private static final AgentProfile PROFILE = new AgentProfile(AgentController.DEFAULT_AGENT_PROFILE);

    @Inject
    private IAgentSettingsStore agentSettingsStore;

    @Override
    public AgentSetting loadAgentSetting() {
        return agentSettingsStore.loadAgentSetting(getProjectLocation(), PROFILE);
    }

    @Override
    public void saveAgentSetting(AgentSetting agentSetting) {
        agentSettingsStore.saveAgentSetting(getProjectLocation(), PROFILE, agentSetting);
    }

    @Override
    public McpSetting loadMcpSetting() {
        return agentSettingsStore.loadMcpSetting(getProjectLocation(), PROFILE);
    }

    /**
     * Gives null when no project is open; the store is then handed null, which AgentSettingsStore
     * maps to the user's application folder.
     */
    private static String getProjectLocation() {
        ProjectEntity project = ProjectController.getInstance().getCurrentProject();
        return project != null ? project.getLocation() : null;
    }
}
