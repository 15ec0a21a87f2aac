/*
 * Connects one chat session to the shared agent manager, the event broker and the studio's MCP
 * server manager, all supplied by injection after construction. start subscribes two broker
 * handlers and, once the studio's server has settled, syncs the session's clients with the
 * profile; stop removes the handlers. Chat and server actions are forwarded to the manager
 * together with this session's state and profile. Sign-in windows are kept in a concurrent map
 * keyed by authorization state, written on the UI thread and read by the callback handler.
 */
package com.evvania.katalon.ai.services;

import com.evvania.katalon.ai.core.context.IAgentSessionContext;
import com.evvania.katalon.ai.core.model.StudioAssistChatQuestionMessage;
import com.evvania.katalon.ai.core.model.ToolCallApproval;
import com.evvania.katalon.ai.core.model.agent.AgentMessage;
import com.evvania.katalon.ai.core.model.agent.AgentSession;
import com.evvania.katalon.ai.core.model.agent.McpClient;
import com.evvania.katalon.ai.core.model.agent.McpServerConnectionStatus;
import com.evvania.katalon.ai.core.model.agent.config.McpServerDefinition;
import com.evvania.katalon.ai.core.model.agent.config.McpServerSetting;
import com.evvania.katalon.ai.core.model.agent.config.McpSetting;
import com.evvania.katalon.ai.core.model.agent.event.McpClientUpdatedEvent;
import com.evvania.katalon.ai.core.model.chat.AgentProfile;
import com.evvania.katalon.ai.core.model.chat.ResponseMessage;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatPair;
import com.evvania.katalon.ai.core.model.chat.StudioAssistConversation;
import com.evvania.katalon.ai.core.model.exception.StudioAssistBaseException;
import com.evvania.katalon.ai.core.services.IAgentManager;
import com.evvania.katalon.ai.mcp.server.McpServerManager;
import com.evvania.katalon.composer.components.services.UISynchronizeService;
import com.evvania.katalon.util.collections.Pair;
import com.katalon.network.oauth.core.model.AuthorizationRequest;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One agent session of the chat on an agent profile, over the agent manager: a question is sent and the model's
 * response handed to the tool-calling loop; the turn's progress is posted by the manager. A change of one of the
 * session's MCP clients is passed on to the chat as its status change, an added server as an added client.
 * Reloading a server that asks for authorization opens its sign-in page in a browser window, which the studio's
 * OAuth callback closes, and authorizes the server with the code.
 */
public class AgentSessionContext implements IAgentSessionContext {

    /** Topic of a session's MCP client whose status changed; the data is the client. */
    public static final String ON_MCP_STATUS_CHANGED = "ON_MCP_STATUS_CHANGED";

    /** Topic of a server added to the session; the data is its definition. */
    public static final String ON_MCP_CLIENT_ADDED = "ON_MCP_CLIENT_ADDED";

    private static final Logger logger = LoggerFactory.getLogger(AgentSessionContext.class);

    /**
     * Holds this session's conversation, MCP clients and recorded entity changes; the field is
     * final, so clearing the conversation goes through the manager and keeps the same object.
     */
    private final AgentSession session = new AgentSession();

    private final AgentProfile agentProfile;

    /**
     * Injected fields stay null until ContextInjectionFactory injects the instance, so neither
     * start nor any forwarding method can run on an object made only with the constructor.
     */
    @Inject
    private IAgentManager agentManager;

    @Inject
    private IEventBroker eventBroker;

    @Inject
    private McpServerManager mcpServerManager;

    /**
     * Broker events reach every session's handler, so an update is passed on only when it names
     * this profile and its client is one of this session's clients; all other updates are ignored.
     */
    private final EventHandler clientUpdated = event -> {
        if (event.getProperty(IEventBroker.DATA) instanceof McpClientUpdatedEvent update
                && Objects.equals(update.getAgentProfileName(), getAgentProfile().getName())
                && session.getMcpClients().contains(update.getClient())) {
            eventBroker.post(ON_MCP_STATUS_CHANGED, update.getClient());
        }
    };

    /** The sign-in windows open, by the state of their authorization request. */
    private final Map<String, Shell> signInWindows = new ConcurrentHashMap<>();

    /**
     * Acts only on states this session opened a window for, so other sessions' callbacks pass by;
     * removing the entry first means a second callback with the same state finds nothing and is
     * ignored.
     */
    private final EventHandler oauthCallback = event -> {
        if (event.getProperty(IEventBroker.DATA) instanceof McpServerManager.OAuthCallback callback
                && callback.state() != null && signInWindows.containsKey(callback.state())) {
            Shell window = signInWindows.remove(callback.state());
            // SWT widgets may only be used on the UI thread, so the close is queued there; the
            // isDisposed check covers a window the user already closed.
            UISynchronizeService.asyncExec(() -> {
                if (!window.isDisposed()) {
                    window.close();
                }
            });
            // On an error the window is still closed, but no code is exchanged and the failure is
            // only logged.
            if (callback.error() != null) {
                logger.error("The MCP server's authorization failed: {}", callback.error());
                return;
            }
            agentManager.authorizeServer(session, callback.state(), callback.code(), getAgentProfile());
        }
    };

    /**
     * Only stores the profile; injection and start must follow before the session is used.
     */
    public AgentSessionContext(AgentProfile agentProfile) {
        this.agentProfile = agentProfile;
    }

    private AgentProfile getAgentProfile() {
        return agentProfile;
    }

    /**
     * Connects the session to the profile's servers once the studio's own MCP server (one of them) has started,
     * or failed to.
     */
    @PostConstruct
    public void start() {
        // The handlers are in place before the sync starts, so client updates raised while
        // connecting are not missed.
        eventBroker.subscribe(McpClientUpdatedEvent.TOPIC, clientUpdated);
        eventBroker.subscribe(McpServerManager.OAUTH_CALLBACK_TOPIC, oauthCallback);
        // handle runs whether the studio's server started or failed, so the profile's other
        // servers still get connected; both the result and the error are ignored.
        mcpServerManager.start().handle((started, error) -> {
            agentManager.syncMcpClients(session, agentProfile);
            return null;
        });
    }

    @PreDestroy
    public void stop() {
        // Without unsubscribing, the broker keeps the handlers, and through them this context,
        // alive, and they go on reacting to events.
        eventBroker.unsubscribe(clientUpdated);
        eventBroker.unsubscribe(oauthCallback);
    }

    @Override
    public String getCurrentConversationId() {
        return session.getConversation().getConversationId();
    }

    @Override
    public StudioAssistConversation getConversation() {
        return session.getConversation();
    }

    @Override
    public void sendMessage(StudioAssistChatQuestionMessage question) {
        runTurn(agentManager.sendMessage(session, question, agentProfile));
    }

    @Override
    public void retryMessage(StudioAssistChatQuestionMessage question) {
        runTurn(agentManager.retryMessage(session, question, agentProfile));
    }

    /**
     * Feeds the manager's reply into the tool-calling loop; a null pair means there is nothing to
     * process, and the chain ends with null. Any failure in sending or processing is logged here
     * and not rethrown, and the future is not returned, so callers cannot wait on the turn.
     */
    private void runTurn(CompletableFuture<Pair<AgentMessage, ResponseMessage>> turn) {
        turn.thenCompose(messages -> messages == null ? CompletableFuture.completedFuture(null)
                : agentManager.processAgentResponseMessage(session, messages, agentProfile))
                .exceptionally(e -> {
                    logger.error("The agent turn failed", e);
                    return null;
                });
    }

    /**
     * The agent turn answering the question of this id (a turn carries its question's id).
     */
    @Override
    public AgentMessage findAgentMessageById(String messageId) {
        // Scans every chat pair and keeps the last agent response with that id, so when a question
        // was retried and two turns share its id, the later turn wins. Pairs whose response is not
        // an agent message are skipped, and no match gives null.
        return session.getConversation().getMessages().stream()
                .filter(StudioAssistChatPair.class::isInstance).map(StudioAssistChatPair.class::cast)
                .map(StudioAssistChatPair::getResponse).filter(AgentMessage.class::isInstance)
                .map(AgentMessage.class::cast).filter(message -> Objects.equals(message.getMessageId(), messageId))
                .reduce((first, last) -> last).orElse(null);
    }

    @Override
    public void stopGeneration(AgentMessage agentMessage) {
        agentManager.stopGeneration(session, agentMessage);
    }

    @Override
    public void clearConversation() {
        agentManager.clearConversation(session);
    }

    @Override
    public CompletableFuture<ResponseMessage> getFollowUpQuestions(String conversationId, String questionMsgId)
            throws StudioAssistBaseException {
        return agentManager.getFollowUpQuestions(session, conversationId, questionMsgId);
    }

    @Override
    public List<McpClient> getMcpClients() {
        return session.getMcpClients();
    }

    @Override
    public McpSetting getMcpSetting() {
        return agentManager.getMcpSetting(agentProfile);
    }

    @Override
    public void addServer(McpServerDefinition server) {
        agentManager.addServer(session, server, agentProfile);
        // Posted after the manager call returns; the event carries the definition, not a client.
        eventBroker.post(ON_MCP_CLIENT_ADDED, server);
    }

    @Override
    public void removeServer(String server) {
        agentManager.removeServer(session, server, agentProfile);
    }

    @Override
    public void enableServer(String server) {
        agentManager.enableServer(session, server, agentProfile);
    }

    @Override
    public void disableServer(String server) {
        agentManager.disableServer(session, server, agentProfile);
    }

    @Override
    public void refreshClient(String server) {
        // Once the refresh completes normally, a client still unauthorized starts the sign-in; an
        // unknown server is only logged by withClient.
        withClient(server, client -> agentManager.refreshClient(session, client, agentProfile).thenRun(() -> {
            if (client.getStatus() == McpServerConnectionStatus.UNAUTHORIZED) {
                signIn(server);
            }
        }));
    }

    /**
     * Starts the server's authorization and opens its URL in a browser window, where the user signs in; the
     * server sends the browser back to the studio's callback.
     */
    private void signIn(String server) {
        AuthorizationRequest request = agentManager.requestServerAuthorization(session, server,
                agentProfile.getName());
        // A null request means the manager started no authorization, so no window opens.
        if (request == null) {
            return;
        }
        // The window is built on the UI thread and registered under the request's state before it
        // opens, so the callback can find and close it.
        UISynchronizeService.asyncExec(() -> {
            Shell window = new Shell(SWT.SHELL_TRIM);
            window.setText("Sign in to " + server);
            window.setLayout(new FillLayout());
            window.setSize(640, 720);
            signInWindows.put(request.getState(), window);
            // Removes the entry only if it still maps to this window, so closing it by hand does
            // not drop a newer window registered under the same state.
            window.addDisposeListener(e -> signInWindows.remove(request.getState(), window));
            new Browser(window, SWT.NONE).setUrl(request.getUri().toString());
            window.open();
        });
    }

    @Override
    public void selectTool(String server, String tool) {
        agentManager.selectTool(server, tool, agentProfile);
    }

    @Override
    public void deselectTool(String server, String tool) {
        agentManager.deselectTool(server, tool, agentProfile);
    }

    @Override
    public void selectAllTools(String server) {
        // The manager needs the live client, so the name is resolved first; the null return only
        // fits the Function type.
        withClient(server, client -> {
            agentManager.selectAllTools(client, agentProfile);
            return null;
        });
    }

    @Override
    public void deselectAllTools(String server) {
        withClient(server, client -> {
            agentManager.deselectAllTools(client, agentProfile);
            return null;
        });
    }

    /**
     * An unknown server name is logged as a warning and the action is skipped, so callers get no
     * error and no result.
     */
    private void withClient(String server, Function<McpClient, Object> action) {
        McpClient client = session.getMcpClient(server);
        if (client == null) {
            logger.warn("No MCP client of server {} in the session", server);
            return;
        }
        action.apply(client);
    }

    @Override
    public void resetApprovedTools(List<McpServerSetting> mcpServerSettings) {
        agentManager.resetApprovedTools(mcpServerSettings, agentProfile);
    }

    @Override
    public void approveToolCall(AgentMessage agentMessage, ToolCallApproval approval) {
        agentManager.approveToolCall(session, agentMessage, approval, agentProfile);
    }

    @Override
    public void denyToolCall(AgentMessage agentMessage) {
        agentManager.denyToolCall(session, agentMessage, agentProfile);
    }

    @Override
    public void acknowledgeMaxedToolCall(AgentMessage agentMessage) {
        agentManager.acknowledgeMaxedToolCall(session, agentMessage, agentProfile);
    }

    @Override
    public void rejectMaxedToolCall(AgentMessage agentMessage) {
        agentManager.rejectMaxedToolCall(session, agentMessage, agentProfile);
    }
}
