package com.evvania.katalon.ai.core.util;

import com.evvania.katalon.ai.core.model.agent.McpClient;
import com.evvania.katalon.ai.core.model.agent.ToolCallMessage;

import io.modelcontextprotocol.spec.McpSchema;

/**
 * Tools of several MCP servers go to the model under one list of function names.
 */
public class ToolUtil {

    private static final int MAX_FUNCTION_NAME_LENGTH = 64;

    private ToolUtil() {
    }

    /**
     * The function name the model sees: server and tool joined by "__", with characters the chat APIs
     * refuse replaced by "_", cut to 64 characters. E.g. ("katalon-studio", "list tests") gives
     * "katalon-studio__list_tests".
     */
    public static String generateToolNameBeforeSendingLlmServer(String server, String toolName) {
        String name = (server == null || server.isEmpty() ? "" : server + "__") + toolName;
        name = name.replaceAll("[^a-zA-Z0-9_-]", "_");
        return name.length() > MAX_FUNCTION_NAME_LENGTH ? name.substring(0, MAX_FUNCTION_NAME_LENGTH) : name;
    }

    /**
     * A server's tool as a (not yet requested) tool call, as the tool lists show it.
     */
    public static ToolCallMessage toToolCallMessage(McpClient client, McpSchema.Tool tool) {
        ToolCallMessage toolCallMessage = new ToolCallMessage();
        toolCallMessage.setServer(client.getServer());
        toolCallMessage.setTool(tool);
        return toolCallMessage;
    }
}
