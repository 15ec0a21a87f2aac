package com.evvania.katalon.ai.core.controller;

import com.evvania.katalon.ai.core.context.IAgentSessionContext;

/**
 * Starts the agent sessions of the chat.
 */
public interface IAgentController {

    IAgentSessionContext createSession();
}
