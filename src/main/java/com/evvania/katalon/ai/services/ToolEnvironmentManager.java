package com.evvania.katalon.ai.services;

import com.evvania.katalon.ai.core.model.agent.AgentSession;
import com.evvania.katalon.ai.core.model.agent.AgentSetting;
import com.evvania.katalon.ai.core.model.agent.CapabilityManifest;
import com.evvania.katalon.ai.core.model.agent.McpClient;
import com.evvania.katalon.ai.core.model.agent.TransitionResult;
import com.evvania.katalon.ai.core.services.IToolEnvironmentManager;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The servers whose tools a session offers now. The default servers are always active; other servers are
 * loaded on request and unloaded on request or once unused for the eviction turns.
 */
public class ToolEnvironmentManager implements IToolEnvironmentManager {

    private final Set<String> defaultServers;

    private final int evictionTurns;

    private final int minIdleTurns;

    private final Set<String> activeServers = new LinkedHashSet<>();

    private final Map<String, Integer> lastUsedTurns = new HashMap<>();

    private Map<String, List<String>> lastSchemas;

    private boolean schemaChanged;

    public ToolEnvironmentManager(Set<String> defaultServers, int evictionTurns, int minIdleTurns) {
        this.defaultServers = Set.copyOf(defaultServers);
        this.evictionTurns = evictionTurns;
        this.minIdleTurns = minIdleTurns;
        activeServers.addAll(defaultServers);
    }

    /**
     * The tools of the active servers that are connected and enabled, without the deselected ones; notes
     * whether they differ from the last call's.
     */
    public synchronized Map<String, List<McpSchema.Tool>> getActiveToolSchemas(AgentSession session,
            AgentSetting agentSetting) {
        Map<String, List<McpSchema.Tool>> schemas = new LinkedHashMap<>();
        CapabilityManifest manifest = CapabilityManifestBuilder.build(session, agentSetting);
        for (String server : activeServers) {
            CapabilityManifest.ServerCapability capability = manifest.servers().get(server);
            McpClient client = session.getMcpClient(server);
            if (capability != null && client != null) {
                schemas.put(server, client.getAvailableTools().stream()
                        .filter(tool -> capability.toolNames().contains(tool.name())).toList());
            }
        }
        Map<String, List<String>> names = new LinkedHashMap<>();
        schemas.forEach((server, tools) -> names.put(server, tools.stream().map(McpSchema.Tool::name).toList()));
        schemaChanged = lastSchemas != null && !lastSchemas.equals(names);
        lastSchemas = names;
        return schemas;
    }

    public synchronized boolean hasSchemaChanged() {
        return schemaChanged;
    }

    @Override
    public synchronized Set<String> getActiveServers() {
        return new LinkedHashSet<>(activeServers);
    }

    @Override
    public Set<String> getDefaultServers() {
        return defaultServers;
    }

    public synchronized void resetToDefaultServers() {
        activeServers.clear();
        activeServers.addAll(defaultServers);
    }

    /**
     * Loads the known servers of {@code add} and unloads those of {@code remove}; an unknown server, or a
     * default one to unload, is refused.
     */
    public synchronized TransitionResult applyTransition(List<String> add, List<String> remove, int turn,
            Set<String> knownServers) {
        List<String> added = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        for (String server : add) {
            if (!knownServers.contains(server)) {
                errors.add("Unknown server: " + server);
                continue;
            }
            if (activeServers.add(server)) {
                added.add(server);
            }
            lastUsedTurns.put(server, turn);
        }
        for (String server : remove) {
            if (defaultServers.contains(server)) {
                errors.add("A default server cannot be unloaded: " + server);
            } else if (activeServers.remove(server)) {
                removed.add(server);
            }
        }
        return new TransitionResult(added, removed, new ArrayList<>(activeServers), errors);
    }

    @Override
    public synchronized void markServerUsed(String server, int turn) {
        lastUsedTurns.put(server, turn);
    }

    /**
     * Unloads the servers (other than the defaults) unused for the eviction turns.
     */
    @Override
    public synchronized void evictUnused(int turn) {
        activeServers.removeIf(server -> !defaultServers.contains(server)
                && turn - lastUsedTurns.getOrDefault(server, turn) >= evictionTurns);
    }

    /**
     * The loaded servers (other than the defaults) unused for at least the minimum idle turns, least recently
     * used first: those that may go to make room in the tool budget.
     */
    public synchronized List<String> getIdleServers(int turn) {
        return activeServers.stream()
                .filter(server -> !defaultServers.contains(server)
                        && turn - lastUsedTurns.getOrDefault(server, turn) >= minIdleTurns)
                .sorted(Comparator.comparingInt(server -> lastUsedTurns.getOrDefault(server, turn)))
                .toList();
    }
}
