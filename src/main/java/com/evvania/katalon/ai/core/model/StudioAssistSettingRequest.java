package com.evvania.katalon.ai.core.model;

/**
 * A change made on the settings page: the MCP server and tool it is about, and the value set.
 */
public class StudioAssistSettingRequest {

    private String serverName;

    private String toolName;

    private String value;

    public String getServerName() {
        return serverName;
    }

    public String getToolName() {
        return toolName;
    }

    public String getValue() {
        return value;
    }
}
