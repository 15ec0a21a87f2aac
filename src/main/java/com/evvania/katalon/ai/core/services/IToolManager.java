/*
 * Declares callbacks around a single tool call within an agent turn; each callback gets the
 * session, the agent message and the tool call.
 */
package com.evvania.katalon.ai.core.services;

import com.evvania.katalon.ai.core.model.agent.AgentMessage;
import com.evvania.katalon.ai.core.model.agent.AgentSession;
import com.evvania.katalon.ai.core.model.agent.ToolCallMessage;

/**
 * Told before and after each tool call of an agent turn.
 */
public interface IToolManager {

    void onToolExecutionStarting(AgentSession session, AgentMessage agentMessage, ToolCallMessage toolCallMessage);

    /**
     * Also receives the call's text output and its error flag.
     */
    void onToolExecutionFinished(AgentSession session, AgentMessage agentMessage, ToolCallMessage toolCallMessage,
            String textContent, boolean isError);
}
