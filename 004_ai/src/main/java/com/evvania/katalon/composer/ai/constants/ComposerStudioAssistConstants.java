package com.evvania.katalon.composer.ai.constants;

/**
 * Texts of the Studio Assist screens.
 */
public class ComposerStudioAssistConstants {

    /** The studio's MCP server could not start: its port (%d) is taken (%s: detail). */
    public static final String MCP_SERVER_ERROR_PORT_IN_USED = "Katalon Studio MCP server cannot start: port %d is already in use. Choose another port in the MCP server preferences. %s";

    public static final String MCP_SERVER_ERROR_DISABLED_SERVER = "Katalon Studio MCP server is disabled. Enable it in the MCP server preferences.";

    public static final String MCP_SERVER_ERROR_UNABLE_TO_START = "Katalon Studio MCP server cannot start on port %d. %s";

    public static final String MCP_SERVER_ERROR_GENERAL = "Katalon Studio MCP server on port %d failed. %s";

    private ComposerStudioAssistConstants() {
    }
}
