package com.evvania.katalon.ai.core.model.agent.config;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A stored server entry that is no valid definition (no name, an unknown type, no or a bad URL): it is kept as
 * it was written, and its client shows why it cannot connect.
 */
public class McpInvalidServerDefinition extends McpServerDefinition {

    private final String invalidConfigMessage;

    private final JsonNode config;

    public McpInvalidServerDefinition(String name, String invalidConfigMessage, JsonNode config) {
        setName(name);
        this.invalidConfigMessage = invalidConfigMessage;
        this.config = config;
    }

    public String getInvalidConfigMessage() {
        return invalidConfigMessage;
    }

    /** The entry as it was stored. */
    public JsonNode getConfig() {
        return config;
    }
}
