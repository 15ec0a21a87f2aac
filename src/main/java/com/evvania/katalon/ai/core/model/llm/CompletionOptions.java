/*
 * Options for one completion request, filled in through a builder; any field the builder does not
 * set stays null.
 */
package com.evvania.katalon.ai.core.model.llm;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;

/**
 * Options of one completion: the sampling temperature (the provider's default when null) and the MCP tools
 * offered, by server.
 */
public class CompletionOptions {

    private Double temperature;

    /**
     * Null when no tools are offered; each entry groups one server's tools under that server's
     * key.
     */
    private Map<String, List<McpSchema.Tool>> tools;

    public static Builder builder() {
        return new Builder();
    }

    public Double getTemperature() {
        return temperature;
    }

    public Map<String, List<McpSchema.Tool>> getTools() {
        return tools;
    }

    /**
     * Writes straight into the single CompletionOptions it creates, so every setter changes that
     * one object.
     */
    public static class Builder {
        private final CompletionOptions options = new CompletionOptions();

        public Builder temperature(Double temperature) {
            options.temperature = temperature;
            return this;
        }

        public Builder tools(Map<String, List<McpSchema.Tool>> tools) {
            options.tools = tools;
            return this;
        }

        /**
         * Returns the same instance on each call, so calling a setter after build also changes the
         * options that were already handed out.
         */
        public CompletionOptions build() {
            return options;
        }
    }
}
