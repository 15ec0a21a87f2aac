package com.evvania.katalon.ai.core.model.chat;

/**
 * An agent profile: a named set of agent settings, MCP servers and a system prompt (its prompt.md).
 */
public class AgentProfile {

    private final String name;

    public AgentProfile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
