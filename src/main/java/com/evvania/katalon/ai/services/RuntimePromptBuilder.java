package com.evvania.katalon.ai.services;

import com.evvania.katalon.ai.core.model.agent.CapabilityManifest;
import com.evvania.katalon.ai.core.model.agent.MultiPhaseExecutionPlan;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What an agent turn sends with dynamic tool loading: the loaded servers' tools (and the meta-tool), and
 * system prompt sections that tell the model which servers are loaded and which it may load.
 */
public class RuntimePromptBuilder {

    /** The key under which the meta-tool goes with the servers' tools. */
    private static final String META_TOOL_KEY = "__meta";

    public Map<String, List<McpSchema.Tool>> buildToolsMap(Map<String, List<McpSchema.Tool>> activeSchemas,
            boolean includeMetaTool) {
        Map<String, List<McpSchema.Tool>> tools = new LinkedHashMap<>(activeSchemas);
        if (includeMetaTool) {
            tools.put(META_TOOL_KEY, List.of(MetaToolHandler.META_TOOL_SCHEMA));
        }
        return tools;
    }

    /**
     * The profile's prompt (when there is one), then a section on the servers: the loaded ones, the default
     * ones, the others with their tools to load with update_mcp_servers (unless the meta-tool is off), and the
     * phase of a multi-phase plan.
     */
    public List<String> buildSystemPromptSections(String basePrompt, CapabilityManifest manifest,
            List<String> activeServers, boolean metaToolDisabled, Set<String> defaultServers,
            MultiPhaseExecutionPlan plan) {
        List<String> sections = new ArrayList<>();
        if (basePrompt != null && !basePrompt.isBlank()) {
            sections.add(basePrompt);
        }
        StringBuilder servers = new StringBuilder("## MCP servers\nLoaded now: ")
                .append(activeServers.isEmpty() ? "none" : String.join(", ", activeServers))
                .append(" (always loaded: ").append(defaultServers.isEmpty() ? "none" : String.join(", ", defaultServers))
                .append(").\n");
        if (metaToolDisabled || manifest == null) {
            servers.append("Use only the tools you have now.");
        } else {
            servers.append("Servers you can load with update_mcp_servers (\"add\"), and unload (\"remove\") when done:\n");
            manifest.servers().forEach((name, capability) -> {
                if (!activeServers.contains(name)) {
                    servers.append("- ").append(name).append(": ").append(String.join(", ", capability.toolNames()))
                            .append('\n');
                }
            });
        }
        sections.add(servers.toString().trim());
        if (plan != null) {
            sections.add("## Plan\nThis task runs in " + plan.getTotalPhases() + " phases; this is phase "
                    + (plan.getCurrentPhaseIndex() + 1) + " with the servers " + plan.getCurrentPhaseServers()
                    + ". Finish this phase's part, then answer with a summary of it.");
        }
        return sections;
    }
}
