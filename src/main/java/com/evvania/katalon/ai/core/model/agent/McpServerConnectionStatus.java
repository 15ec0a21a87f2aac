/*
 * Connection states of an McpClient, which starts DISCONNECTED.
 */
package com.evvania.katalon.ai.core.model.agent;

public enum McpServerConnectionStatus {
    DISCONNECTED, CONNECTING, CONNECTED, UNAUTHORIZED, ERROR
}
