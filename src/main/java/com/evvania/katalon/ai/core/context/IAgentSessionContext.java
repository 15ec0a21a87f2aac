/*
 * Declares what the chat can do with one agent session: send, retry and stop turns, clear the
 * conversation, ask for follow-up questions, manage MCP servers and their tools, and answer
 * tool-call prompts. A turn is reached as an AgentMessage, which findAgentMessageById looks up
 * from its id; the stop and tool-call methods then take that object. Follow-up questions are the
 * only result that comes back as a CompletableFuture, and that call can also fail at once with
 * StudioAssistBaseException.
 */
package com.evvania.katalon.ai.core.context;

import com.evvania.katalon.ai.core.model.StudioAssistChatQuestionMessage;
import com.evvania.katalon.ai.core.model.ToolCallApproval;
import com.evvania.katalon.ai.core.model.agent.AgentMessage;
import com.evvania.katalon.ai.core.model.agent.McpClient;
import com.evvania.katalon.ai.core.model.agent.config.McpServerDefinition;
import com.evvania.katalon.ai.core.model.agent.config.McpServerSetting;
import com.evvania.katalon.ai.core.model.agent.config.McpSetting;
import com.evvania.katalon.ai.core.model.chat.ResponseMessage;
import com.evvania.katalon.ai.core.model.chat.StudioAssistConversation;
import com.evvania.katalon.ai.core.model.exception.StudioAssistBaseException;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * The chat's agent session: its conversation, turns and tool calls, and the MCP servers and tools of its agent
 * profile. The turns' progress comes as agent message events.
 */
public interface IAgentSessionContext {

    String getCurrentConversationId();

    StudioAssistConversation getConversation();

    void sendMessage(StudioAssistChatQuestionMessage question);

    void retryMessage(StudioAssistChatQuestionMessage question);

    AgentMessage findAgentMessageById(String messageId);

    void stopGeneration(AgentMessage agentMessage);

    void clearConversation();

    CompletableFuture<ResponseMessage> getFollowUpQuestions(String conversationId, String questionMsgId)
            throws StudioAssistBaseException;

    List<McpClient> getMcpClients();

    McpSetting getMcpSetting();

    /**
     * A server is added from a full definition, but every other server method here names it by a
     * plain String.
     */
    void addServer(McpServerDefinition server);

    void removeServer(String server);

    void enableServer(String server);

    void disableServer(String server);

    void refreshClient(String server);

    void selectTool(String server, String tool);

    void deselectTool(String server, String tool);

    void selectAllTools(String server);

    void deselectAllTools(String server);

    /**
     * Takes server settings objects, not server names like the methods above.
     */
    void resetApprovedTools(List<McpServerSetting> mcpServerSettings);

    void approveToolCall(AgentMessage agentMessage, ToolCallApproval approval);

    void denyToolCall(AgentMessage agentMessage);

    void acknowledgeMaxedToolCall(AgentMessage agentMessage);

    void rejectMaxedToolCall(AgentMessage agentMessage);
}
