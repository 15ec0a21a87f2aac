/*
 * Reads and writes the configuration of the studio's own MCP server; a failure surfaces as a
 * loading or saving config exception that carries its cause.
 */
package com.evvania.katalon.ai.core.preferences;

import com.evvania.katalon.ai.core.model.config.McpServerConfiguration;
import com.evvania.katalon.ai.core.model.exception.StudioAssistLoadingConfigException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistSavingConfigException;

/**
 * The stored configuration of the studio's own MCP server.
 */
public interface IMcpServerPreferences {

    McpServerConfiguration getConfig() throws StudioAssistLoadingConfigException;

    void saveConfig(McpServerConfiguration config) throws StudioAssistSavingConfigException;
}
