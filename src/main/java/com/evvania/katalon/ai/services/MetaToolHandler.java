/*
 * Holds no state. It reads the name lists from the call, checks the tool count of the resulting
 * server set against the budget, and passes the lists to ToolEnvironmentManager.applyTransition,
 * which makes the change. A refusal changes nothing and reports the still-active servers together
 * with an error message.
 */
package com.evvania.katalon.ai.services;

import com.evvania.katalon.ai.core.model.agent.CapabilityManifest;
import com.evvania.katalon.ai.core.model.agent.TransitionResult;
import com.fasterxml.jackson.databind.JsonNode;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The meta-tool update_mcp_servers, by which the model loads and unloads servers within the tool budget.
 */
public class MetaToolHandler {

    /**
     * Neither array is required by the schema, so an empty call is caught in handle.
     */
    public static final McpSchema.Tool META_TOOL_SCHEMA = new McpSchema.Tool("update_mcp_servers",
            "Loads the tools of MCP servers (add) or unloads them (remove), by server name. Call it when the "
                    + "task needs a server listed as available but not loaded.",
            "{\"type\":\"object\",\"properties\":{"
                    + "\"add\":{\"type\":\"array\",\"items\":{\"type\":\"string\"},\"description\":\"Servers to load\"},"
                    + "\"remove\":{\"type\":\"array\",\"items\":{\"type\":\"string\"},\"description\":\"Servers to unload\"}}}");

    /**
     * Applies the call's {"add": [...], "remove": [...]}. When the loaded tools (and the meta-tool) would pass
     * the budget, idle servers are unloaded first; if that is not enough nothing is loaded. A budget of 0 or
     * less means no limit.
     */
    public TransitionResult handle(JsonNode arguments, ToolEnvironmentManager envManager, CapabilityManifest manifest,
            int turn, HashMap<String, Integer> serverToolCounts, int toolBudget) {
        List<String> add = names(arguments, "add");
        List<String> remove = names(arguments, "remove");
        if (add.isEmpty() && remove.isEmpty()) {
            return refused(envManager, "Give the servers to load in \"add\" or to unload in \"remove\".");
        }
        // With a null manifest no server is known, so requested additions add nothing to the
        // budget count.
        Set<String> known = manifest != null ? manifest.servers().keySet() : Set.of();
        if (toolBudget > 0) {
            Set<String> after = new LinkedHashSet<>(envManager.getActiveServers());
            after.removeAll(remove);
            add.stream().filter(known::contains).forEach(after::add);
            // The leading 1 counts the meta-tool itself, and servers missing from serverToolCounts
            // count as 0. For example, with active a=5 and b=3, adding c=4, removing b and a
            // budget of 8, needed is 1+5+4=10. An idle a is then unloaded as well, needed drops to
            // 5, and remove becomes [b, a].
            int needed = 1 + after.stream().mapToInt(server -> serverToolCounts.getOrDefault(server, 0)).sum();
            // Idle servers are taken in the order getIdleServers returns them. Servers named in
            // the call are skipped, so a removed server is not subtracted twice.
            for (String idle : envManager.getIdleServers(turn)) {
                if (needed <= toolBudget) {
                    break;
                }
                if (!add.contains(idle) && !remove.contains(idle)) {
                    // remove is the mutable list from names, so the idle servers chosen here are
                    // passed on to applyTransition.
                    remove.add(idle);
                    needed -= serverToolCounts.getOrDefault(idle, 0);
                }
            }
            // When still over budget, even the requested removals are not applied.
            if (needed > toolBudget) {
                return refused(envManager, "Loading " + add + " needs " + needed + " tools, over the budget of "
                        + toolBudget + ". Unload servers first.");
            }
        }
        return envManager.applyTransition(add, remove, turn, known);
    }

    private static List<String> names(JsonNode arguments, String field) {
        List<String> names = new ArrayList<>();
        if (arguments != null) {
            // A missing field yields a node with no elements, so the list stays empty. Elements
            // that are not strings are converted by asText, so 3 becomes "3".
            arguments.path(field).forEach(name -> names.add(name.asText()));
        }
        return names;
    }

    private static TransitionResult refused(ToolEnvironmentManager envManager, String error) {
        return new TransitionResult(List.of(), List.of(), new ArrayList<>(envManager.getActiveServers()),
                List.of(error));
    }
}
