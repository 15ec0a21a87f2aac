/*
 * Builds the manifest in one pass over the session's clients, in list order, skipping any client
 * that is not connected or whose server is disabled in the agent setting. For each remaining
 * server it drops the tools excluded in that server's setting and records names and descriptions
 * as two parallel lists in the same order.
 */
package com.evvania.katalon.ai.services;

import com.evvania.katalon.ai.core.model.agent.AgentSession;
import com.evvania.katalon.ai.core.model.agent.AgentSetting;
import com.evvania.katalon.ai.core.model.agent.CapabilityManifest;
import com.evvania.katalon.ai.core.model.agent.McpClient;
import com.evvania.katalon.ai.core.model.agent.McpServerConnectionStatus;
import com.evvania.katalon.ai.core.model.agent.config.McpServerSetting;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The capability manifest of a session: every connected, enabled server with its selected tools.
 */
public final class CapabilityManifestBuilder {

    private CapabilityManifestBuilder() {
    }

    public static CapabilityManifest build(AgentSession session, AgentSetting agentSetting) {
        Map<String, CapabilityManifest.ServerCapability> servers = new LinkedHashMap<>();
        for (McpClient client : session.getMcpClients()) {
            if (client.getStatus() != McpServerConnectionStatus.CONNECTED
                    || agentSetting.getDisabledServers().contains(client.getServer())) {
                continue;
            }
            // Only the first setting for the server counts; without one, no tool is excluded.
            List<String> excluded = agentSetting.getMcpServerSettings().stream()
                    .filter(setting -> client.getServer().equals(setting.getServer()))
                    .map(McpServerSetting::getExcludedTools).findFirst().orElse(List.of());
            List<McpSchema.Tool> tools = client.getAvailableTools().stream()
                    .filter(tool -> !excluded.contains(tool.name())).toList();
            // Keyed by server name, so a later client with the same name replaces an earlier one.
            servers.put(client.getServer(), new CapabilityManifest.ServerCapability(
                    tools.stream().map(McpSchema.Tool::name).toList(),
                    tools.stream().map(tool -> tool.description() != null ? tool.description() : "").toList()));
        }
        return new CapabilityManifest(servers);
    }
}
