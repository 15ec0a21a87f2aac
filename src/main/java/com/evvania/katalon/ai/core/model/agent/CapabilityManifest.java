package com.evvania.katalon.ai.core.model.agent;

import java.util.List;
import java.util.Map;

/**
 * What each connected server can do, by server name: its tools' names and descriptions. The agent loads
 * servers from it on demand.
 */
public record CapabilityManifest(Map<String, ServerCapability> servers) {

    public record ServerCapability(List<String> toolNames, List<String> toolDescriptions) {
    }
}
