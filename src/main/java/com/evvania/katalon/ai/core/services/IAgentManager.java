/*
 * Agent-mode operations on an AgentSession: managing MCP servers and their OAuth authorization,
 * running chat turns and their tool calls, taking the user's approval or denial, choosing tools,
 * and undoing or keeping file changes. Most methods also take the AgentProfile whose settings they
 * read or change. Turns, follow-up questions and client refreshes return futures, so callers get
 * their results once the work completes.
 */
package com.evvania.katalon.ai.core.services;

import com.evvania.katalon.ai.core.model.ToolCallApproval;
import com.evvania.katalon.ai.core.model.agent.AgentMessage;
import com.evvania.katalon.ai.core.model.agent.AgentSession;
import com.evvania.katalon.ai.core.model.agent.AgentSetting;
import com.evvania.katalon.ai.core.model.agent.Entity;
import com.evvania.katalon.ai.core.model.agent.McpClient;
import com.evvania.katalon.ai.core.model.agent.ToolCallMessage;
import com.evvania.katalon.ai.core.model.agent.config.McpServerDefinition;
import com.evvania.katalon.ai.core.model.agent.config.McpServerSetting;
import com.evvania.katalon.ai.core.model.agent.config.McpSetting;
import com.evvania.katalon.ai.core.model.chat.AgentProfile;
import com.evvania.katalon.ai.core.model.chat.ChatQuestionMessage;
import com.evvania.katalon.ai.core.model.chat.ResponseMessage;
import com.evvania.katalon.ai.core.model.exception.StudioAssistBaseException;
import com.evvania.katalon.util.collections.Pair;
import com.katalon.network.oauth.core.model.AuthorizationRequest;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Agent mode: the tool-calling turns of a session over its MCP servers, the user's answers to tool calls,
 * the servers, tools and approvals of an agent profile, and the servers' OAuth authorization.
 */
public interface IAgentManager {

    void addServer(AgentSession session, McpServerDefinition server, AgentProfile agentProfile);

    void removeServer(AgentSession session, String server, AgentProfile agentProfile);

    /**
     * Starts an OAuth authorization for the named server and returns the request to open; this
     * method takes the profile by name, not as an AgentProfile.
     */
    AuthorizationRequest requestServerAuthorization(AgentSession session, String server, String agentProfileName);

    /**
     * Completes that authorization with the state and code from the OAuth redirect; the state ties
     * the code to the request made by requestServerAuthorization.
     */
    void authorizeServer(AgentSession session, String state, String authorizationCode, AgentProfile agentProfile);

    CompletableFuture<Void> refreshClient(AgentSession session, McpClient client, AgentProfile agentProfile);

    /**
     * Takes only the client; neither a session nor a profile is involved.
     */
    void closeClient(McpClient client);

    void disableServer(AgentSession session, String server, AgentProfile agentProfile);

    void enableServer(AgentSession session, String server, AgentProfile agentProfile);

    /**
     * The future yields the agent's message paired with the response message for the page.
     */
    CompletableFuture<Pair<AgentMessage, ResponseMessage>> sendMessage(AgentSession session,
            ChatQuestionMessage question, AgentProfile agentProfile);

    CompletableFuture<Pair<AgentMessage, ResponseMessage>> retryMessage(AgentSession session,
            ChatQuestionMessage question, AgentProfile agentProfile);

    /**
     * Takes a pair of the type that sendMessage and retryMessage return, and yields one response
     * message.
     */
    CompletableFuture<ResponseMessage> processAgentResponseMessage(AgentSession session,
            Pair<AgentMessage, ResponseMessage> messages, AgentProfile agentProfile);

    /**
     * ToolCallApproval carries the user's kind of approval for the tool calls of that agent
     * message.
     */
    void approveToolCall(AgentSession session, AgentMessage agentMessage, ToolCallApproval approval,
            AgentProfile agentProfile);

    void denyToolCall(AgentSession session, AgentMessage agentMessage, AgentProfile agentProfile);

    /**
     * This method and rejectMaxedToolCall take the user's answer for an agent message whose tool
     * calls were maxed.
     */
    void acknowledgeMaxedToolCall(AgentSession session, AgentMessage agentMessage, AgentProfile agentProfile);

    void rejectMaxedToolCall(AgentSession session, AgentMessage agentMessage, AgentProfile agentProfile);

    void stopGeneration(AgentSession session, AgentMessage agentMessage);

    void clearConversation(AgentSession session);

    McpSetting getMcpSetting(AgentProfile agentProfile);

    void syncMcpClients(AgentSession session, AgentProfile agentProfile);

    /**
     * Selects one tool by server and tool name; the all-tools variants take the McpClient instead
     * of a server name.
     */
    void selectTool(String server, String tool, AgentProfile agentProfile);

    void deselectTool(String server, String tool, AgentProfile agentProfile);

    void selectAllTools(McpClient server, AgentProfile agentProfile);

    void deselectAllTools(McpClient server, AgentProfile agentProfile);

    /**
     * The only method here that declares a checked exception, a StudioAssistBaseException, besides
     * returning a future.
     */
    CompletableFuture<ResponseMessage> getFollowUpQuestions(AgentSession session, String conversationId,
            String questionId) throws StudioAssistBaseException;

    /**
     * Takes the server settings whose approved tools are reset, rather than looking them up from
     * the profile.
     */
    void resetApprovedTools(List<McpServerSetting> mcpServerSettings, AgentProfile agentProfile);

    AgentSetting getAgentSetting(AgentProfile agentProfile);

    List<ToolCallMessage> getAvailableTools(AgentSession session, AgentProfile agentProfile);

    /**
     * This and the three methods after it match IEntityModificationService: each returns true only
     * when the undo or the review mark was done.
     */
    boolean undoEntityModification(AgentSession session, Entity entity);

    boolean markEntityModificationReviewed(AgentSession session, Entity entity);

    /**
     * Works on every change recorded for the given agent message, not on a single entity.
     */
    boolean undoAllEntityModifications(AgentSession session, AgentMessage agentMessage);

    boolean markAllEntityModificationsReviewed(AgentSession session, AgentMessage agentMessage);
}
