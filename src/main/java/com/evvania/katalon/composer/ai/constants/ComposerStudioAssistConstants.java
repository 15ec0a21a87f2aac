package com.evvania.katalon.composer.ai.constants;

/**
 * Texts of the Studio Assist screens.
 */
public class ComposerStudioAssistConstants {

    /** The studio's MCP server could not start: its port (%d) is taken (%s: detail). */
    public static final String MCP_SERVER_ERROR_PORT_IN_USED = "The studio's MCP server cannot start: port %d is already in use. Choose another port in the MCP server preferences. %s";

    public static final String MCP_SERVER_ERROR_DISABLED_SERVER = "The studio's MCP server is disabled. Enable it in the MCP server preferences.";

    public static final String MCP_SERVER_ERROR_UNABLE_TO_START = "The studio's MCP server cannot start on port %d. %s";

    public static final String MCP_SERVER_ERROR_GENERAL = "The studio's MCP server on port %d failed. %s";

    public static final String DIALOG_MCP_RESET_APPROVED_TOOL_FAILED_TO_OPEN_THE_DIALOG = "Cannot open the dialog to reset the approved tools.";

    /** {0}: the server's title, else its name. */
    public static final String DIALOG_MCP_SERVER_DELETE_MESSAGE = "The MCP server {0} and its tool settings will be removed from the agent.";

    /** {0}: the server's name, title and URL. */
    public static final String DIALOG_MCP_SERVER_DELETE_WARNING = "Do you want to remove {0}?";

    public static final String DIALOG_MCP_SERVER_DELETE_TITLE = "Remove MCP Server";

    public static final String DIALOG_MCP_SERVER_CANCEL_BUTTON_LABEL = "Cancel";

    public static final String DIALOG_MCP_SERVER_REMOVE_BUTTON_LABEL = "Remove";

    /** Keys of the OpenAI settings in the execution preferences. */
    public static final String OPENAI_API_KEY = "openai.apiKey";

    public static final String OPENAI_MODEL = "openai.model";

    public static final String OPENAI_MAX_TOKEN = "openai.maxToken";

    private ComposerStudioAssistConstants() {
    }
}
