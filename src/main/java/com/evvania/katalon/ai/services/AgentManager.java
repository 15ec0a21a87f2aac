/*
 * Coordinates an agent chat session's use of MCP servers. Server definitions and per-server tool
 * settings are persisted through agentSettingsStore, and servers are connected and reconnected
 * through mcpService, with OAuth metadata discovery, dynamic client registration and token
 * refresh. The agent loop alternates between asking studioAssistService for an answer and running
 * the tool calls that answer requests. Client state lives on the AgentSession's McpClient list and
 * reaches listeners through eventBroker events. Each question first runs pre-flight server
 * selection under a tool budget, which may spread servers over a multi-phase plan, and the
 * update_mcp_servers meta-tool lets the model change the active servers mid-answer; most failures
 * become message or client status rather than exceptional futures.
 */
package com.evvania.katalon.ai.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.katalon.network.core.utils.UrlParser;
import com.katalon.network.oauth.core.model.AuthorizationRequest;
import com.katalon.network.oauth.core.model.exception.OAuthException;
import com.katalon.network.oauth.core.services.IOAuthService;
import com.evvania.katalon.ai.core.constant.StudioAssistErrorEnum;
import com.evvania.katalon.ai.core.event.tracking.ChatErrorTrackingEvent;
import com.evvania.katalon.ai.core.model.agent.AgentConversation;
import com.evvania.katalon.ai.core.model.agent.AgentMessage;
import com.evvania.katalon.ai.core.model.agent.AgentMessageStatus;
import com.evvania.katalon.ai.core.model.agent.AgentSession;
import com.evvania.katalon.ai.core.model.agent.AgentSetting;
import com.evvania.katalon.ai.core.model.agent.Authorization;
import com.evvania.katalon.ai.core.model.agent.AuthorizationStatus;
import com.evvania.katalon.ai.core.model.agent.CapabilityManifest;
import com.evvania.katalon.ai.core.model.agent.Entity;
import com.evvania.katalon.ai.core.model.agent.MaxedToolCallStatus;
import com.evvania.katalon.ai.core.model.agent.McpClient;
import com.evvania.katalon.ai.core.model.agent.McpServerConnectionStatus;
import com.evvania.katalon.ai.core.model.agent.MultiPhaseExecutionPlan;
import com.evvania.katalon.ai.core.model.ToolCallApproval;
import com.evvania.katalon.ai.core.model.agent.ToolCallMessage;
import com.evvania.katalon.ai.core.model.ToolCallStatus;
import com.evvania.katalon.ai.core.model.agent.TransitionResult;
import com.evvania.katalon.ai.core.model.agent.config.McpHttpServerDefinition;
import com.evvania.katalon.ai.core.model.agent.config.McpHttpServerHeader;
import com.evvania.katalon.ai.core.model.agent.config.McpInvalidServerDefinition;
import com.evvania.katalon.ai.core.model.agent.config.McpServerConnectOptions;
import com.evvania.katalon.ai.core.model.agent.config.McpServerDefinition;
import com.evvania.katalon.ai.core.model.agent.config.McpServerSetting;
import com.evvania.katalon.ai.core.model.agent.config.McpSetting;
import com.evvania.katalon.ai.core.model.agent.config.McpSseServerDefinition;
import com.evvania.katalon.ai.core.model.agent.event.AgentMessageUpdatedEvent;
import com.evvania.katalon.ai.core.model.agent.event.McpClientUpdatedEvent;
import com.evvania.katalon.ai.core.model.chat.AgentProfile;
import com.evvania.katalon.ai.core.model.ChatMode;
import com.evvania.katalon.ai.core.model.chat.ChatQuestionMessage;
import com.evvania.katalon.ai.core.model.chat.ReferenceChatAttachment;
import com.evvania.katalon.ai.core.model.chat.ResponseMessage;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAnswerMessage;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAnswerStatus;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAttachment;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatItem;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatPair;
import com.evvania.katalon.ai.core.model.condensing.CondensingState;
import com.evvania.katalon.ai.core.model.config.McpServerConfiguration;
import com.evvania.katalon.ai.core.model.exception.McpClientException;
import com.evvania.katalon.ai.core.model.exception.McpClientUnauthorizedException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistBaseException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistLoadingConfigException;
import com.evvania.katalon.ai.core.model.prompt.PromptType;
import com.evvania.katalon.ai.core.preferences.IMcpServerPreferences;
import com.evvania.katalon.ai.core.retry.StudioAssistRetryPolicy;
import com.evvania.katalon.ai.core.services.IAgentManager;
import com.evvania.katalon.ai.core.services.IAgentProfileManager;
import com.evvania.katalon.ai.core.services.IAgentSettingsStore;
import com.evvania.katalon.ai.core.services.IEntityModificationService;
import com.evvania.katalon.ai.core.services.IMcpService;
import com.evvania.katalon.ai.core.services.IStudioAssistService;
import com.evvania.katalon.ai.core.services.IToolEnvironmentManager;
import com.evvania.katalon.ai.core.services.IToolManager;
import com.evvania.katalon.ai.core.util.ToolUtil;
import com.evvania.katalon.ai.mcp.server.McpServerManager;
import com.evvania.katalon.ai.util.StudioAssistErrorMapper;
import com.evvania.katalon.composer.ai.constants.ComposerStudioAssistConstants;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.discovery.core.model.ServerType;
import com.evvania.katalon.discovery.core.services.IDiscoveryService;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.session.core.model.Account;
import com.evvania.katalon.session.core.model.AuthenticationToken;
import com.evvania.katalon.session.core.model.exception.SessionException;
import com.evvania.katalon.session.core.services.ISessionManager;
import com.evvania.katalon.util.collections.Pair;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.as.AuthorizationServerMetadata;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;
import com.nimbusds.oauth2.sdk.client.ClientInformation;
import com.nimbusds.oauth2.sdk.client.ClientMetadata;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.Tokens;

import dev.failsafe.Failsafe;
import dev.failsafe.RetryPolicy;

import io.modelcontextprotocol.spec.McpSchema;

import jakarta.inject.Inject;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class AgentManager implements IAgentManager {

    private static final Logger logger = LoggerFactory.getLogger(AgentManager.class);

    /**
     * Name of the remote built-in server; its URL comes from the KATALON_MCP_SERVER_URL
     * environment variable when that is non-blank, otherwise from KATALON_MCP_SERVER_DEFAULT_URL,
     * as resolved in getBuiltinServers.
     */
    private static final String KATALON_MCP_SERVER_NAME = "katalon";
    private static final String KATALON_MCP_SERVER_DEFAULT_URL = "https://mcp.vendor.example/mcp";
    private static final String KATALON_MCP_SERVER_URL_VARIABLE = "KATALON_MCP_SERVER_URL";
    /**
     * Environment variable that takes precedence over the discovery-service URL for the
     * KATALON_TESTOPS_MCP_SERVER_NAME server; when both are blank that built-in server is not
     * offered at all.
     */
    private static final String KATALON_TESTOPS_MCP_SERVER_URL_VARIABLE = "KATALON_TESTOPS_MCP_SERVER_URL";

    /**
     * This server name gets special handling in several places: its bearer token comes from the
     * session manager instead of OAuth, it is sent an X-Account-Id header, and an unauthorized
     * tool call renews session tokens before reconnecting.
     */
    public static final String KATALON_TESTOPS_MCP_SERVER_NAME = "katalon-true-platform";

    /**
     * Header carrying the signed-in account id, added only when connecting the
     * KATALON_TESTOPS_MCP_SERVER_NAME server and omitted with a warning when no account id is
     * available.
     */
    private static final String X_ACCOUNT_ID_HEADER = "X-Account-Id";
    /**
     * Connect timeout used only for forced reconnects after an unauthorized or 'Server not found'
     * tool-call failure; ordinary connects use the McpServerConnectOptions defaults, and a
     * non-positive timeout means no timeout is applied.
     */
    private static final long MCP_RECONNECT_TIMEOUT_SECONDS = 30L;

    /** Shared read-only JSON mapper. */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * These helpers are held as single static instances shared by every AgentManager and session;
     * session-specific state reaches them only through the arguments passed on each call.
     */
    private static final MetaToolHandler META_TOOL_HANDLER = new MetaToolHandler();
    private static final RuntimePromptBuilder PROMPT_BUILDER = new RuntimePromptBuilder();
    private static final PreFlightToolSelector PRE_FLIGHT_SELECTOR = new PreFlightToolSelector();
    private static final KeywordToolSelector KEYWORD_SELECTOR = new KeywordToolSelector();

    /** System property to enable/disable dynamic tool loading. Enabled by default. */
    private static final String PROP_DYNAMIC_TOOLS_ENABLED = "sa.dynamic.tools.enabled";
    /**
     * Read on every check through isDynamicToolsEnabled, so changing the system property at
     * runtime takes effect on the next call; any value other than a case-insensitive "true" turns
     * dynamic tool loading off.
     */
    private static final boolean DEFAULT_DYNAMIC_TOOLS_ENABLED = true;

    /** System property for maximum total tool budget (meta-tool + active servers). */
    private static final String PROP_TOOL_BUDGET = "sa.dynamic.tools.budget";

    /** Default tool budget, including 1 slot for the meta-tool. */
    private static final int DEFAULT_TOOL_BUDGET = 128;

    /** System property for default servers to load at startup. */
    private static final String PROP_DEFAULT_SERVERS = "sa.dynamic.tools.default.servers";

    /** Default servers that are always loaded. */
    private static final String DEFAULT_SERVERS = "katalon-studio";

    /** System property for eviction turn threshold. */
    private static final String PROP_EVICTION_TURNS = "sa.dynamic.tools.eviction.turns";

    /** System property for max consecutive meta-tool calls before blocking further loads. */
    private static final String PROP_MAX_CONSECUTIVE_META = "sa.dynamic.tools.max.consecutive.meta";
    /**
     * Number of back-to-back update_mcp_servers calls allowed within one answer before further
     * calls are refused and the meta-tool is removed for the rest of that message.
     */
    private static final int DEFAULT_MAX_CONSECUTIVE_META = 3;
    /**
     * Eviction threshold in turns handed to each newly created ToolEnvironmentManager; a
     * non-numeric property value falls back to this default through parseIntProperty.
     */
    private static final int DEFAULT_EVICTION_TURNS = 10;

    /** Minimum idle turns before a server is eligible for budget eviction. */
    private static final int MIN_IDLE_TURNS = 2;

    /** Number of tool slots reserved for the meta-tool itself (used in budget calculations). */
    private static final int META_TOOL_SLOT = 1;

    /**
     * Persists McpSetting (server definitions) and AgentSetting (disabled servers, excluded and
     * approved tools, flags) per project location and agent profile; the mutating methods here
     * load, edit and save in a single pass.
     */
    @Inject
    private IAgentSettingsStore agentSettingsStore;

    @Inject
    private IAgentProfileManager agentProfileManager;

    /**
     * Holds the MCP connections keyed by server name, plus stored OAuth clients and tokens; this
     * class only mirrors their state on the session's McpClient objects and never talks to a
     * server directly.
     */
    @Inject
    private IMcpService mcpService;

    @Inject
    private IStudioAssistService studioAssistService;

    @Inject
    private IEventBroker eventBroker;

    /**
     * Runs the local built-in server; its endpoint URL feeds the built-in definition and its OAuth
     * callback URL receives authorization redirects, so requestServerAuthorization refuses to
     * start while it is not running.
     */
    @Inject
    private McpServerManager mcpServerManager;

    /**
     * Supplies the account, access token and token renewal used only for the
     * KATALON_TESTOPS_MCP_SERVER_NAME server.
     */
    @Inject
    private ISessionManager sessionManager;

    @Inject
    private IOAuthService oauthService;

    @Inject
    private IDiscoveryService discoveryService;

    @Inject
    private IEntityModificationService entityModificationService;

    /**
     * Notified before and after each regular tool execution in callTool; meta-tool calls and
     * phase-transition markers never pass through it.
     */
    @Inject
    private IToolManager toolManager;

    /**
     * Configuration of the local built-in server, read for its optional bearer token and for the
     * error details shown when connecting to that server fails.
     */
    @Inject
    private IMcpServerPreferences mcpServerPreferences;


    /** Tracks in-flight connectServerAndLoadTools calls per server name to prevent duplicate connections. */
    private final ConcurrentHashMap<String, CompletableFuture<List<McpSchema.Tool>>> activeConnections =
            new ConcurrentHashMap<>();

    /**
     * Persists the definition first, makes sure a per-server setting entry exists, then shows a
     * DISCONNECTED placeholder client before the asynchronous connect starts; the connect future
     * is not awaited, so the method returns while the client is typically already CONNECTING.
     */
    @Override
    public void addServer(AgentSession session, McpServerDefinition server, AgentProfile agentProfile) {
        String projectLocation = getCurrentProjectLocation();
        McpSetting setting = agentSettingsStore.loadMcpSetting(projectLocation, agentProfile);
        setting.addServer(server);
        agentSettingsStore.saveMcpSetting(projectLocation, agentProfile, setting);
        AgentSetting agentSetting = agentSettingsStore.loadAgentSetting(projectLocation, agentProfile);
        // An entry is created and saved only when no setting has this server name, so adding the
        // same server twice does not duplicate its per-server settings.
        boolean hasSetting = agentSetting.getMcpServerSettings().stream()
                .anyMatch(s -> server.getName().equals(s.getServer()));
        if (!hasSetting) {
            agentSetting.addMcpServerSettings(new McpServerSetting(server.getName()));
            agentSettingsStore.saveAgentSetting(projectLocation, agentProfile, agentSetting);
        }

        McpClient client = new McpClient(server.getName());
        client.setStatus(McpServerConnectionStatus.DISCONNECTED);
        updateOrAddMcpClient(session, client);
        connectServer(session, server, agentProfile);
    }

    /**
     * Disconnects before touching settings, then removes the definition, the per-server settings
     * and stored OAuth data, and finally the session client; a failure to remove OAuth data is
     * logged and does not stop the client removal.
     */
    @Override
    public void removeServer(AgentSession session, String server, AgentProfile agentProfile) {
        // Disconnect from MCP server
        mcpService.disconnectServer(server);

        // Remove server from MCP settings
        String projectLocation = getCurrentProjectLocation();
        McpSetting mcpSetting = agentSettingsStore.loadMcpSetting(projectLocation, agentProfile);
        // Every definition with this name is removed, not only the first match.
        mcpSetting.getServers().removeIf(serverDef -> server.equals(serverDef.getName()));
        agentSettingsStore.saveMcpSetting(projectLocation, agentProfile, mcpSetting);
        logger.debug("Removed server {} from MCP settings", server);

        // Remove server settings from agent settings
        AgentSetting agentSetting = agentSettingsStore.loadAgentSetting(projectLocation, agentProfile);
        agentSetting.getMcpServerSettings().removeIf(serverSetting -> server.equals(serverSetting.getServer()));
        agentSettingsStore.saveAgentSetting(projectLocation, agentProfile, agentSetting);
        logger.debug("Removed server {} from Agent settings", server);

        // Clean up OAuth info
        try {
            mcpService.removeOAuthInfo(server);
        } catch (McpClientException e) {
            logger.error("Failed to remove OAuth info for server: {}", server, e);
        }

        // Remove the MCP client from session
        session.getMcpClients().removeIf(client -> server.equals(client.getServer()));

        logger.info("Successfully removed server: {}", server);
    }

    /**
     * Public entry that connects with default options and discards the success flag; the returned
     * future completes normally even when the connection fails, because failures are reported
     * through the client's status and connection error instead.
     */
    public CompletableFuture<Void> connectServer(AgentSession session, McpServerDefinition server,
            AgentProfile agentProfile) {
        return connectServerInternal(session, server, agentProfile, McpServerConnectOptions.builder().build())
                .thenApply(connected -> null);
    }

    /**
     * Completes with true only when tools were loaded; a null session or server, a blank name, an
     * invalid definition or a connection failure all complete with false rather than
     * exceptionally.
     */
    private CompletableFuture<Boolean> connectServerInternal(AgentSession session, McpServerDefinition server,
            AgentProfile agentProfile, McpServerConnectOptions options) {
        String serverName = server != null ? server.getName() : null;
        if (session == null || server == null || StringUtils.isBlank(serverName)) {
            return CompletableFuture.completedFuture(false);
        }

        // The client is fetched or created before the invalid-definition check so that even a
        // misconfigured server gets a visible ERROR entry in the session.
        McpClient mcpClient = getOrCreateMcpClient(session, server);

        if (server instanceof McpInvalidServerDefinition invalidServerDefinition) {
            markClientAsInvalid(mcpClient, invalidServerDefinition, session, agentProfile);
            return CompletableFuture.completedFuture(false);
        }

        // Disconnect before reconnect to prevent duplicate connections
        if (options.isForceReconnect()) {
            // Without this, connectServerAndLoadTools would find mcpService still reporting the
            // server connected and would only list tools on the old connection instead of
            // rebuilding it.
            mcpService.disconnectServer(serverName);
        }

        // Tokens are resolved before the connect call; a null result means the connection carries
        // an empty bearer value unless the server is KATALON_TESTOPS_MCP_SERVER_NAME, whose token
        // comes from the session.
        Tokens tokens = prepareTokensForConnection(mcpClient, server, options);
        Consumer<Throwable> handleError = createConnectErrorHandler(session, server, mcpClient, agentProfile);

        return executeServerConnection(session, server, mcpClient, agentProfile, options, tokens, handleError);
    }

    /**
     * Locks the session's client list, the same monitor updateOrAddMcpClient uses, so the lookup
     * and the insert act as one step and two concurrent connects to one server share a single
     * McpClient.
     */
    private McpClient getOrCreateMcpClient(AgentSession session, McpServerDefinition server) {
        String serverName = server.getName();
        List<McpClient> clients = session.getMcpClients();
        synchronized (clients) {
            McpClient existingClient = session.getMcpClient(serverName);
            McpClient mcpClient = existingClient != null ? existingClient : new McpClient(serverName);
            if (existingClient == null) {
                session.addMcpClient(mcpClient);
            }
            // The builtin flag is refreshed on each call so it follows the current definition;
            // syncMcpClients relies on it to keep built-in clients when pruning stale entries.
            mcpClient.setBuiltin(server.isBuiltin());
            return mcpClient;
        }
    }

    /**
     * Only HTTP and SSE definitions can use OAuth. When a registered OAuth client is stored, an
     * Authorization is rebuilt on the client and the loaded tokens are replaced by the result of a
     * refresh attempt, which is null when refresh is not possible; loaded tokens are returned
     * unchanged only when no client is stored.
     */
    private Tokens prepareTokensForConnection(McpClient mcpClient, McpServerDefinition server,
            McpServerConnectOptions options) {
        if (!supportsOAuth(server)) {
            logger.debug("Server {} does not use OAuth", server.getName());
            return null;
        }

        Tokens tokens = null;
        try {
            ClientInformation clientInfo = mcpService.loadOAuthClient(server.getName());
            tokens = mcpService.loadOauthTokens(server.getName());
            if (clientInfo != null) {
                Authorization authorization = new Authorization();
                authorization.setClient(clientInfo);
                authorization.setTokens(tokens);
                mcpClient.setAuthorization(authorization);
                tokens = tryRefreshTokens(mcpClient, server);
            }
        } catch (McpClientException e) {
            // A load failure is treated as having no stored credentials: the connection proceeds
            // without a token and may then fail as unauthorized, which is what starts the OAuth
            // discovery in handleUnauthorizedClient.
            logger.debug("Cannot load OAuth client and tokens for server: {}", server.getName());
        }
        return tokens;
    }

    /**
     * Builds the callback that turns a connection failure into client state. Tools are cleared
     * first so a failed server offers nothing to the model, then unauthorized, timeout and other
     * failures each set their own status and message and publish the updated client to the
     * session.
     */
    private java.util.function.Consumer<Throwable> createConnectErrorHandler(AgentSession session,
            McpServerDefinition server, McpClient mcpClient, AgentProfile agentProfile) {
        return exception -> {
            logger.error("Failed to connect to MCP server: {}", server.getName(), exception);
            mcpClient.setAvailableTools(List.of());

            boolean isUnauthorized = exception instanceof McpClientUnauthorizedException;
            if (isUnauthorized) {
                // Servers with configured headers are not sent through OAuth: a 401 from them
                // becomes a plain ERROR whose message points at the configured headers.
                if (hasPreConfiguredAuth(server)) {
                    mcpClient.setConnectionError(new McpClientException("Authorization failed. Verify the Authorization header or PAT in your server configuration."));
                    setClientStatus(mcpClient, McpServerConnectionStatus.ERROR, agentProfile);
                    updateOrAddMcpClient(session, mcpClient);
                } else {
                    // Without configured headers the client becomes UNAUTHORIZED and
                    // authorization-server discovery starts; requestServerAuthorization later
                    // requires exactly this UNAUTHORIZED status and the Authorization created
                    // there.
                    setClientStatus(mcpClient, McpServerConnectionStatus.UNAUTHORIZED, agentProfile);
                    updateOrAddMcpClient(session, mcpClient);
                    handleUnauthorizedClient(session, mcpClient, server, agentProfile);
                }
                return;
            }

            // A TimeoutException reaches this point from orTimeout in executeServerConnection,
            // after unwrapping.
            if (exception instanceof TimeoutException) {
                logger.warn("Connection to MCP server {} timed out", server.getName());
                String timeoutMsg = String.format(
                        "Connection to MCP server '%s' timed out. The server may be overloaded or unreachable.",
                        server.getName());
                mcpClient.setConnectionError(new McpClientException(timeoutMsg));
                setClientStatus(mcpClient, McpServerConnectionStatus.ERROR, agentProfile);
                updateOrAddMcpClient(session, mcpClient);
                return;
            }

            String errorMessage = "Connection failed: " + exception.getMessage();
            // For the local built-in server the generic text is replaced by one derived from its
            // stored configuration, such as a port conflict, when an error type is recorded there.
            if (server.getName().equals("katalon-studio")) {
                errorMessage = getKatalonStudioServerErrorMessage(errorMessage);
            }
            mcpClient.setConnectionError(new McpClientException(errorMessage));
            setClientStatus(mcpClient, McpServerConnectionStatus.ERROR, agentProfile);
            updateOrAddMcpClient(session, mcpClient);
        };
    }

    /**
     * Sets CONNECTING synchronously, then attaches a handler that either stores the tools and
     * marks CONNECTED or passes the unwrapped failure to handleError. Exceptions thrown while
     * setting up, before any future exists, go to the same handler, so callers always receive a
     * completed false instead of an exception.
     */
    private CompletableFuture<Boolean> executeServerConnection(AgentSession session, McpServerDefinition server,
            McpClient mcpClient, AgentProfile agentProfile, McpServerConnectOptions options,
            Tokens tokens, Consumer<Throwable> handleError) {
        try {
            logger.debug("Connecting to MCP server: {}", server.getName());
            setClientStatus(mcpClient, McpServerConnectionStatus.CONNECTING, agentProfile);

            String token = resolveServerToken(server, tokens);
            CompletableFuture<List<McpSchema.Tool>> connectFuture = connectServerAndLoadTools(server, token);
            // orTimeout completes the very future it is called on, so when this caller joined an
            // in-flight connection from activeConnections, every other caller sharing that future
            // also sees the TimeoutException.
            if (options.getConnectTimeoutSeconds() > 0) {
                connectFuture = connectFuture.orTimeout(options.getConnectTimeoutSeconds(), TimeUnit.SECONDS);
            }

            return connectFuture.handle((tools, throwable) -> {
                if (throwable != null) {
                    // Failures from dependent stages arrive wrapped in CompletionException;
                    // unwrapping lets the handler recognise McpClientUnauthorizedException and
                    // TimeoutException by type.
                    handleError.accept(unwrapCompletionException(throwable));
                    return false;
                }

                mcpClient.setAvailableTools(tools);
                // Clear cached OAuth authorization for servers with pre-configured auth
                if (hasPreConfiguredAuth(server)) {
                    // prepareTokensForConnection may have attached an Authorization loaded from
                    // storage before this header-based connection was made.
                    mcpClient.setAuthorization(null);
                }
                setClientStatus(mcpClient, McpServerConnectionStatus.CONNECTED, agentProfile);
                updateOrAddMcpClient(session, mcpClient);
                return true;
            });
        } catch (Exception ex) {
            logger.error("[MCP CONNECT] Connection threw exception for server: {}", server.getName(), ex);
            handleError.accept(ex);
            return CompletableFuture.completedFuture(false);
        }
    }

    /**
     * Connects to an MCP server and loads its available tools.
     * <p>
     * Uses atomic {@code compute} on {@code activeConnections} to serialize access per server.
     * If a connection is already in-flight for the same server, the caller joins it
     * instead of starting a duplicate. Once the future completes, it is removed from the map.
     */
    private CompletableFuture<List<McpSchema.Tool>> connectServerAndLoadTools(
            McpServerDefinition server, String token) {
        String serverName = server.getName();

        // Atomically check-and-insert: if a connection is already in-flight for this server,
        // return the existing future instead of starting a duplicate
        return activeConnections.compute(serverName, (name, existing) -> {
            if (existing != null && !existing.isDone()) {
                return existing;
            }
            // Create a fresh future — we own this one
            CompletableFuture<List<McpSchema.Tool>> future;
            // An existing connection is reused by only listing its tools; if that listing fails
            // the connection is torn down and rebuilt, so a stale connection recovers without the
            // caller having to retry.
            if (mcpService.isConnected(name)) {
                future = mcpService.getTools(name).exceptionallyCompose(toolsError -> {
                    logger.warn("Tool listing failed on existing connection for {}, performing full reconnect",
                            name, toolsError);
                    return doFullReconnect(server, name, token);
                });
            } else {
                future = doFullReconnect(server, name, token);
            }
            // Auto-remove from activeConnections when this future completes (success or failure)
            future.whenComplete((tools, t) -> activeConnections.remove(name, future));
            return future;
        });
    }

    /**
     * Runs the blocking disconnect and connect on the common fork-join pool through runAsync, then
     * chains initialize and tool listing. Headers are resolved on the caller's thread before the
     * async step, and a McpClientException is rethrown inside CompletionException so the future
     * fails with it as the cause.
     */
    private CompletableFuture<List<McpSchema.Tool>> doFullReconnect(
            McpServerDefinition server, String name, String token) {
        Map<String, String> additionalHeaders = resolveConnectHeaders(server);
        return CompletableFuture.runAsync(() -> {
            try {
                // Disconnecting first ensures a leftover connection under this name is never kept
                // alongside the new one.
                mcpService.disconnectServer(name);
                mcpService.connectServer(server, token, additionalHeaders);
            } catch (McpClientException e) {
                logger.error("Failed to connect to MCP server: {}", name, e);
                throw new CompletionException(e);
            }
        })
        .thenCompose(ignored -> mcpService.initialize(name))
        .thenCompose(initialized -> mcpService.getTools(name));
    }

    /** Unwraps CompletionException to get the actual cause. */
    private Throwable unwrapCompletionException(Throwable throwable) {
        // Only one level is removed, so a CompletionException whose cause is another
        // CompletionException stays wrapped once.
        if (throwable instanceof CompletionException && throwable.getCause() != null) {
            return throwable.getCause();
        }
        return throwable;
    }

    /**
     * Starts an OAuth authorization-code flow for a client whose connection status is UNAUTHORIZED
     * and whose Authorization is UNAUTHORIZED or ERROR, returning the prepared request, or null
     * when any precondition fails. Each state change is published through McpClientUpdatedEvent,
     * so listeners follow it through PROCESSING and then ERROR or back to UNAUTHORIZED.
     */
    @Override
    public AuthorizationRequest requestServerAuthorization(AgentSession session, String server,
            String agentProfileName) {
        McpClient mcpClient = session.getMcpClient(server);
        if (mcpClient == null) {
            logger.error("No MCP client found for server: {}", server);
            return null;
        }

        if (mcpClient.getStatus() != McpServerConnectionStatus.UNAUTHORIZED) {
            logger.warn("MCP client is not in unauthorized state for server: {}", server);
            return null;
        }

        Authorization authorization = mcpClient.getAuthorization();
        if (authorization == null) {
            logger.error("No authorization info found for server: {}", server);
            return null;
        }

        if (!Set.of(AuthorizationStatus.UNAUTHORIZED, AuthorizationStatus.ERROR)
                .contains(authorization.getStatus())) {
            logger.error("Authorization info is not in proper state for authentication of server: {}", server);
            return null;
        }

        // The redirect target is mcpServerManager's OAuth callback URL, so the flow cannot
        // complete while the local server is down; this is checked before registration or any
        // other request is made.
        if (!mcpServerManager.isRunning()) {
            authorization.setStatus(AuthorizationStatus.ERROR);
            authorization.setErrorMessage(
                    "Katalon Studio MCP server is not available to process authorization. Please reload Katalon Studio MCP server and try again.");
            McpClientUpdatedEvent.post(mcpClient, agentProfileName, eventBroker);
            return null;
        }

        // PROCESSING is published before registration and request setup, and any earlier error
        // text is cleared so it is not shown alongside the new attempt.
        authorization.setStatus(AuthorizationStatus.PROCESSING);
        authorization.setErrorMessage("");
        McpClientUpdatedEvent.post(mcpClient, agentProfileName, eventBroker);

        ClientInformation oauthClient = authorization.getClient();
        URI callbackUri = URI.create(mcpServerManager.getOAuthCallbackUrl());
        // Dynamic client registration runs only when no client is stored: a public client (token
        // endpoint auth method none) asking for the authorization_code and refresh_token grants
        // and the code response type, matching what isSupportedAuthorizationServer requires. The
        // registered client is saved so later connects and refreshes reuse it.
        if (oauthClient == null) {
            try {
                ClientMetadata clientMetadata = new ClientMetadata();
                clientMetadata.setName("Katalon Studio");
                clientMetadata.setURI(URI.create("https://www.vendor.example/product"));
                clientMetadata.setGrantTypes(Set.of(GrantType.AUTHORIZATION_CODE, GrantType.REFRESH_TOKEN));
                clientMetadata.setResponseTypes(Set.of(ResponseType.CODE));
                clientMetadata.setTokenEndpointAuthMethod(ClientAuthenticationMethod.NONE);
                clientMetadata.setRedirectionURI(callbackUri);
                oauthClient = oauthService.registerClient(clientMetadata, authorization.getServerMetadata());
                authorization.setClient(oauthClient);
                mcpService.saveOAuthClient(mcpClient.getServer(), oauthClient);
            } catch (Exception e) {
                logger.error("Failed to register OAuth client", e);
                authorization.setStatus(AuthorizationStatus.ERROR);
                authorization.setErrorMessage("Failed to register OAuth client");
                McpClientUpdatedEvent.post(mcpClient, agentProfileName, eventBroker);
                return null;
            }
        }

        try {
            AuthorizationRequest authRequest = oauthService.setupRequest(oauthClient, callbackUri,
                    authorization.getServerMetadata());
            authRequest.setAgentProfileName(agentProfileName);
            // The request is indexed by its state value; authorizeServer later finds the client
            // through getMcpClientByOAuthState and reads this entry back, so a callback carrying
            // an unknown state finds no client and is ignored there. The status returns to
            // UNAUTHORIZED because the connection stays unauthorized until the code is exchanged.
            authorization.getRequests().put(authRequest.getState(), authRequest);
            authorization.setStatus(AuthorizationStatus.UNAUTHORIZED);
            McpClientUpdatedEvent.post(mcpClient, agentProfileName, eventBroker);
            return authRequest;
        } catch (Exception e) {
            logger.error("Failed to setup OAuth request", e);
            authorization.setErrorMessage("Failed to setup OAuth request");
            authorization.setStatus(AuthorizationStatus.ERROR);
            McpClientUpdatedEvent.post(mcpClient, agentProfileName, eventBroker);
            return null;
        }
    }

    /**
     * Completes the flow begun by requestServerAuthorization: the client is found by OAuth state,
     * the code is exchanged using the stored request and server metadata, the tokens are stored on
     * the Authorization and persisted, and refreshClient reconnects. On failure only the error
     * message changes and the client is republished.
     */
    @Override
    public void authorizeServer(AgentSession session, String state, String authorizationCode,
            AgentProfile agentProfile) {
        McpClient mcpClient = session.getMcpClientByOAuthState(state);
        if (mcpClient == null) {
            logger.warn("No MCP client found for authorized state: {}", state);
            return;
        }
        Authorization authorization = mcpClient.getAuthorization();
        AuthorizationRequest authRequest = authorization.getRequests().get(state);
        try {
            Tokens tokens = oauthService.generateToken(authorizationCode, authRequest,
                    authorization.getServerMetadata());
            authorization.setTokens(tokens);
            authorization.setStatus(AuthorizationStatus.AUTHORIZED);
            mcpService.saveOAuthTokens(mcpClient.getServer(), tokens);
            refreshClient(session, mcpClient, agentProfile);
        } catch (OAuthException | McpClientException e) {
            authorization.setErrorMessage("Failed to generate OAuth tokens");
            String agentProfileName = agentProfile != null ? agentProfile.getName() : null;
            McpClientUpdatedEvent.post(mcpClient, agentProfileName, eventBroker);
        }
    }

    /**
     * Reconnects a client from its current definition. For the local built-in server the server is
     * started first and the reconnect runs whatever the start outcome, since handle also receives
     * failures; the returned future then completes once the reconnect is launched, not when it
     * finishes. Other servers return connectServer's future, and a missing definition yields a
     * failed future.
     */
    @Override
    public CompletableFuture<Void> refreshClient(AgentSession session, McpClient client, AgentProfile agentProfile) {
        String serverName = client.getServer();
        McpServerDefinition serverDefinition = getServerDefinition(serverName, agentProfile);
        if (serverDefinition == null) {
            logger.error("Server definition not found for: {}", serverName);
            return CompletableFuture.failedFuture(new McpClientException("Server definition not found"));
        }

        if (serverName.equals("katalon-studio")) {
            return mcpServerManager.start().handle((result, exception) -> {
                mcpService.disconnectServer(serverName);
                connectServer(session, serverDefinition, agentProfile);
                return null;
            });
        } else {
            mcpService.disconnectServer(serverName);
            return connectServer(session, serverDefinition, agentProfile);
        }
    }

    /**
     * Only drops the connection held by mcpService; the client's status is left for the caller to
     * set.
     */
    @Override
    public void closeClient(McpClient client) {
        mcpService.disconnectServer(client.getServer());
    }

    /**
     * Disconnects, records the server as disabled in the profile settings, and marks the session
     * client DISCONNECTED through setStatus directly, so no McpClientUpdatedEvent is posted from
     * this method.
     */
    @Override
    public void disableServer(AgentSession session, String server, AgentProfile agentProfile) {
        mcpService.disconnectServer(server);
        String projectLocation = getCurrentProjectLocation();
        AgentSetting agentSetting = agentSettingsStore.loadAgentSetting(projectLocation, agentProfile);
        agentSetting.addDisabledServer(server);
        agentSettingsStore.saveAgentSetting(projectLocation, agentProfile, agentSetting);

        McpClient client = session.getMcpClient(server);
        if (client != null) {
            client.setStatus(McpServerConnectionStatus.DISCONNECTED);
            updateOrAddMcpClient(session, client);
        }
    }

    /**
     * Removes the disabled flag and reconnects through refreshClient, which reads the client's
     * server name; the session is expected to already hold a client for this server.
     */
    @Override
    public void enableServer(AgentSession session, String server, AgentProfile agentProfile) {
        String projectLocation = getCurrentProjectLocation();
        AgentSetting agentSetting = agentSettingsStore.loadAgentSetting(projectLocation, agentProfile);
        agentSetting.removeDisabledServer(server);
        agentSettingsStore.saveAgentSetting(projectLocation, agentProfile, agentSetting);

        McpClient client = session.getMcpClient(server);
        refreshClient(session, client, agentProfile);
    }

    /**
     * appendAgentChatItem creates the chat pair whose response is the AgentMessage that later
     * steps fill in. Pre-flight selection runs on the common pool and finishes before the first
     * answer is requested, so the tool set is settled first; the result pairs that AgentMessage
     * with the model's first response, or is null when no AgentMessage was created.
     */
    @Override
    public CompletableFuture<Pair<AgentMessage, ResponseMessage>> sendMessage(AgentSession session,
            ChatQuestionMessage question, AgentProfile agentProfile) {
        StudioAssistChatPair chatItem = session.appendAgentChatItem(question, true);
        if (chatItem == null) {
            logger.warn("appendAgentChatItem returned null for question: {}", question.getMessageId());
            return CompletableFuture.completedFuture(null);
        }
        ResponseMessage chatResponse = chatItem.getResponse();
        if (chatResponse instanceof AgentMessage agentMessage) {
            // Pre-flight: select MCP servers for this task asynchronously, then generate the answer.
            return CompletableFuture
                    .runAsync(() -> performPreFlightToolSelection(session, question.getContent(), agentProfile))
                    .thenCompose(_ignored -> generateAnswer(session, agentMessage, agentProfile))
                    .thenApply(response -> Pair.of(agentMessage, response));
        } else {
            logger.warn("Chat response is not an AgentMessage for question: {}", question.getMessageId());
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Finds the original pair by question id among the valid chat items, clears the attachment
     * context recorded for the question's file attachments, and replaces the old response with a
     * fresh AgentMessage under the question's id, so earlier tool calls and answers no longer
     * belong to the response. Completes with null when no pair matches.
     */
    @Override
    public CompletableFuture<Pair<AgentMessage, ResponseMessage>> retryMessage(AgentSession session,
            ChatQuestionMessage question, AgentProfile agentProfile) {
        Optional<StudioAssistChatPair> pairOpt = session.getConversation()
                .getValidChatItems().stream()
                .filter(item -> item instanceof StudioAssistChatPair)
                .map(item -> (StudioAssistChatPair) item)
                .filter(item -> StringUtils.equals(question.getMessageId(), item.getRequest().getMessageId()))
                .findFirst();
        if (pairOpt.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        StudioAssistChatPair chatItem = pairOpt.get();
        studioAssistService.removeAttachmentContextEntries(session.getConversation().getConversationId(),
                getRetriedAttachmentPaths(question));
        AgentMessage agentMessage = new AgentMessage(question.getMessageId());
        chatItem.setResponse(agentMessage);
        // Pre-flight: select servers for retry, same as sendMessage.
        return CompletableFuture
                .runAsync(() -> performPreFlightToolSelection(session, question.getContent(), agentProfile))
                .thenCompose(_ignored -> generateAnswer(session, agentMessage, agentProfile))
                .thenApply(response -> Pair.of(agentMessage, response));
    }

    /**
     * Routes one model response. A final answer closes the message or advances a multi-phase plan,
     * an update_mcp_servers call is handled as a meta-tool when dynamic tools are on, and other
     * tool calls are queued as requested calls before the tool loop continues. A message already
     * finished, for example by stopGeneration, is left untouched.
     */
    @Override
    public CompletableFuture<ResponseMessage> processAgentResponseMessage(AgentSession session,
            Pair<AgentMessage, ResponseMessage> messages, AgentProfile agentProfile) {
        AgentMessage agentMessage = messages.getLeft();
        ResponseMessage responseMessage = messages.getRight();

        if (agentMessage.isFinished()) {
            return CompletableFuture.completedFuture(null);
        }

        if (responseMessage instanceof StudioAssistChatAnswerMessage answerMessage) {
            // An empty final answer is replaced by a user-facing error text, choosing the
            // violation message when the answer carries a warning and the general one otherwise.
            if (StringUtils.isEmpty(answerMessage.getFinalAnswer())) {
                if (answerMessage.getWarning() != null) {
                    answerMessage.setFinalAnswer(StudioAssistErrorEnum.INLINE_VIOLATION_ERROR.getMessage());
                } else {
                    answerMessage.setFinalAnswer(StudioAssistErrorEnum.INLINE_GENERAL_ERROR.getMessage());
                }
            }

            MultiPhaseExecutionPlan plan = session.getMultiPhaseExecutionPlan();
            // Only a COMPLETED answer advances the plan; its text becomes the phase summary, and
            // in that case the answer itself is not added to the message as a child.
            if (plan != null && plan.hasRemainingPhases()
                    && answerMessage.getStatus().equals(StudioAssistChatAnswerStatus.COMPLETED)) {
                String phaseSummary = answerMessage.getFinalAnswer();
                return executePhaseTransition(session, agentMessage, agentProfile, plan, phaseSummary);
            }
            // A failed or cancelled answer, or a plan with no phases left, ends multi-phase
            // execution for this session.
            if (plan != null) {
                session.setMultiPhaseExecutionPlan(null);
            }

            agentMessage.addChild(answerMessage);
            // Statuses other than COMPLETED, FAILED and CANCELLED leave the message status
            // unchanged, although the answer is still added as a child and published.
            if (answerMessage.getStatus().equals(StudioAssistChatAnswerStatus.COMPLETED)) {
                agentMessage.setStatus(AgentMessageStatus.FINISHED);
            } else if (answerMessage.getStatus().equals(StudioAssistChatAnswerStatus.FAILED)) {
                agentMessage.setStatus(AgentMessageStatus.FAILED);
            } else if (answerMessage.getStatus().equals(StudioAssistChatAnswerStatus.CANCELLED)) {
                agentMessage.setStatus(AgentMessageStatus.CANCELLED);
            }
            onAgentMessageUpdated(session.getConversation().getConversationId(), agentMessage);
            return CompletableFuture.completedFuture(null);
        }

        if (responseMessage instanceof AgentMessage agentResponseMessage) {
            List<ToolCallMessage> toolCallMessages = agentResponseMessage.getChildren().stream()
                    .filter(child -> child instanceof ToolCallMessage)
                    .map(child -> (ToolCallMessage) child)
                    .toList();

            if (isDynamicToolsEnabled()) {
                // Only the first meta-tool call is handled; on that path the other tool calls in
                // the same response are not queued.
                ToolCallMessage metaToolCall = toolCallMessages.stream()
                        .filter(tc -> "update_mcp_servers".equals(tc.getName()))
                        .findFirst().orElse(null);

                if (metaToolCall != null) {
                    return handleMetaToolCall(session, agentMessage, metaToolCall, agentProfile);
                }
            }

            // Reaching ordinary tool calls ends a run of meta-tool calls, so the limit in
            // handleMetaToolCall counts only back-to-back ones.
            agentMessage.resetConsecutiveMetaToolCalls();
            // Copied into a new mutable list because doProcessAgentMessage removes calls from it
            // one at a time.
            agentMessage.setRequestedToolCalls(new ArrayList<>(toolCallMessages));
            return processAgentMessage(session, agentMessage, agentProfile);
        }

        return CompletableFuture.completedFuture(null);
    }

    /**
     * Acts only when the newest child is a tool call in REVIEWING, which is how
     * doProcessAgentMessage pauses for approval. The approval scope decides where the tool name is
     * remembered: the conversation's map for ALLOW_IN_CONVERSATION, the persisted per-server
     * setting for ALLOW_ALWAYS, nowhere for other values. The call is then set to CALLING so the
     * resumed loop runs it first.
     */
    @Override
    public void approveToolCall(AgentSession session, AgentMessage agentMessage, ToolCallApproval approval,
            AgentProfile agentProfile) {
        List<ResponseMessage> children = agentMessage.getChildren();
        if (children.isEmpty()) {
            return;
        }
        ResponseMessage lastChild = children.get(children.size() - 1);
        if (lastChild instanceof ToolCallMessage toolCallMessage) {
            if (toolCallMessage.getStatus() != ToolCallStatus.REVIEWING) {
                return;
            }
            toolCallMessage.setApproval(approval);
            if (approval == ToolCallApproval.ALLOW_IN_CONVERSATION) {
                List<String> approvedTools = session.getConversation().getApprovedTools()
                        .computeIfAbsent(toolCallMessage.getServer(), k -> new ArrayList<>());
                approvedTools.add(toolCallMessage.getTool().name());
            } else if (approval == ToolCallApproval.ALLOW_ALWAYS) {
                String projectLocation = getCurrentProjectLocation();
                AgentSetting agentSetting = agentSettingsStore.loadAgentSetting(projectLocation, agentProfile);
                McpServerSetting serverSetting = agentSetting.getMcpServerSettings().stream()
                        .filter(setting -> StringUtils.equals(setting.getServer(), toolCallMessage.getServer()))
                        .findFirst()
                        .orElse(null);
                if (serverSetting == null) {
                    serverSetting = new McpServerSetting();
                    serverSetting.setServer(toolCallMessage.getServer());
                    agentSetting.getMcpServerSettings().add(serverSetting);
                }
                serverSetting.getApprovedTools().add(toolCallMessage.getTool().name());
                agentSettingsStore.saveAgentSetting(projectLocation, agentProfile, agentSetting);
            }
            toolCallMessage.setStatus(ToolCallStatus.CALLING);
            processAgentMessage(session, agentMessage, agentProfile);
        }
    }

    /**
     * Applies only to a newest child in REVIEWING. The call is cancelled with an explanatory
     * output, and the resumed loop then takes the next requested call or, when none remain, asks
     * the model for a new answer.
     */
    @Override
    public void denyToolCall(AgentSession session, AgentMessage agentMessage, AgentProfile agentProfile) {
        List<ResponseMessage> children = agentMessage.getChildren();
        if (children.isEmpty()) {
            return;
        }
        ResponseMessage lastChild = children.get(children.size() - 1);
        if (lastChild instanceof ToolCallMessage toolCallMessage) {
            if (toolCallMessage.getStatus() != ToolCallStatus.REVIEWING) {
                return;
            }
            toolCallMessage.setStatus(ToolCallStatus.CANCELLED);
            toolCallMessage.setOutput("The user has chosen to deny the tool call");
            onAgentMessageUpdated(session.getConversation().getConversationId(), agentMessage);
            processAgentMessage(session, agentMessage, agentProfile);
        }
    }

    /**
     * Resumes a loop paused by the max-tool-call gate; once the status is ACKNOWLEDGED,
     * doProcessAgentMessage no longer pauses at the limit for this message.
     */
    @Override
    public void acknowledgeMaxedToolCall(AgentSession session, AgentMessage agentMessage, AgentProfile agentProfile) {
        if (agentMessage.getMaxedToolCallStatus() == null) {
            return;
        }
        if (agentMessage.getMaxedToolCallStatus() != MaxedToolCallStatus.REVIEWING) {
            return;
        }
        agentMessage.setMaxedToolCallStatus(MaxedToolCallStatus.ACKNOWLEDGED);
        processAgentMessage(session, agentMessage, agentProfile);
    }

    /**
     * Marks the limit as rejected and writes a stop notice into the first call still REQUESTED;
     * the loop is not resumed here, so the message stays where it paused. Nothing changes when the
     * status is not REVIEWING or no call is REQUESTED.
     */
    @Override
    public void rejectMaxedToolCall(AgentSession session, AgentMessage agentMessage, AgentProfile agentProfile) {
        if (agentMessage.getMaxedToolCallStatus() == null) {
            return;
        }
        if (agentMessage.getMaxedToolCallStatus() != MaxedToolCallStatus.REVIEWING) {
            return;
        }
        ToolCallMessage toolCallMessage = agentMessage.getChildren().stream()
                .filter(child -> child instanceof ToolCallMessage)
                .map(child -> (ToolCallMessage) child)
                .filter(call -> call.getStatus() == ToolCallStatus.REQUESTED)
                .findFirst()
                .orElse(null);
        if (toolCallMessage == null) {
            return;
        }
        agentMessage.setMaxedToolCallStatus(MaxedToolCallStatus.REJECTED);
        String message = "The user has chosen to stop the tool call for this chat response because of too much tool calls already";
        toolCallMessage.setOutput(message);
        onAgentMessageUpdated(session.getConversation().getConversationId(), agentMessage);
    }

    /**
     * Marks the message CANCELLED before the backend request is cancelled, so that the cancelled
     * request's empty answer is dropped. Only the first running tool call is marked CANCELLED, and
     * callTool checks for that to discard its late result.
     */
    @Override
    public void stopGeneration(AgentSession session, AgentMessage agentMessage) {
        if (session == null || session.getConversation() == null || agentMessage == null) {
            return;
        }
        if (agentMessage.isFinished()) {
            return;
        }
        String conversationId = session.getConversation().getConversationId();
        agentMessage.setStatus(AgentMessageStatus.CANCELLED);
        studioAssistService.cancelChatService(conversationId);

        agentMessage.getChildren().stream()
                .filter(child -> child instanceof ToolCallMessage)
                .map(child -> (ToolCallMessage) child)
                .filter(call -> call.getStatus() == ToolCallStatus.CALLING)
                .findFirst()
                .ifPresent(callingTool -> {
                    callingTool.setStatus(ToolCallStatus.CANCELLED);
                });
        onAgentMessageUpdated(conversationId, agentMessage);
    }

    /**
     * Drops the attachment context stored under the old conversation id before the conversation is
     * replaced, while that id can still be read from the session.
     */
    @Override
    public void clearConversation(AgentSession session) {
        studioAssistService.clearAttachmentContext(session.getConversation().getConversationId());
        session.setConversation(new AgentConversation());
    }

    // ========================================================================
    // MCP Configuration Management
    // ========================================================================
    @Override
    public McpSetting getMcpSetting(AgentProfile agentProfile) {
        // Returns the profile's setting with the built-in definitions placed before the user's
        // own; the built-ins are rebuilt on each call from environment variables, preferences and
        // the discovery service, and a missing stored setting is treated as empty.
        String projectLocation = getCurrentProjectLocation();
        McpSetting setting = agentSettingsStore.loadMcpSetting(projectLocation, agentProfile);
        if (setting == null) {
            setting = new McpSetting();
        }
        List<McpServerDefinition> userServers = new ArrayList<>(setting.getServers());
        List<McpServerDefinition> mcpServers = new ArrayList<>(getBuiltinServers());
        mcpServers.addAll(userServers);
        setting.setServers(mcpServers);
        return setting;
    }

    /**
     * Reconciles the session's clients with the configured servers: disabled servers are closed
     * and held DISCONNECTED, invalid definitions shown as ERROR, servers already CONNECTED or
     * CONNECTING left alone, and every other server connected asynchronously. Afterwards
     * non-built-in clients whose server is no longer configured are closed and removed.
     */
    @Override
    public void syncMcpClients(AgentSession session, AgentProfile agentProfile) {
        if (session == null) {
            return;
        }

        McpSetting mcpSetting = getMcpSetting(agentProfile);
        List<McpServerDefinition> servers = (mcpSetting != null) ? mcpSetting.getServers() : List.of();
        if (servers == null || servers.isEmpty()) {
            return;
        }

        AgentSetting agentSetting = getAgentSetting(agentProfile);
        List<String> disabledServers = (agentSetting != null) ? agentSetting.getDisabledServers() : List.of();

        // Collected before the loop so the later prune compares against every configured name,
        // including disabled and invalid ones, which therefore keep their clients.
        Set<String> desiredServerNames = servers.stream()
                .filter(Objects::nonNull)
                .map(McpServerDefinition::getName)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        for (McpServerDefinition server : servers) {
            if (server == null || server.getName() == null) {
                continue;
            }

            String serverName = server.getName();
            McpClient existingClient = session.getMcpClient(serverName);

            // Disabled server: ensure the status is correct/stable.
            if (disabledServers != null && disabledServers.contains(serverName)) {
                McpClient mcpClient = (existingClient != null) ? existingClient : new McpClient(serverName);
                mcpClient.setBuiltin(server.isBuiltin());

                // Closing and the status event happen only when the status is not already
                // DISCONNECTED, so repeated syncs of a disabled server publish nothing new.
                if (mcpClient.getStatus() != McpServerConnectionStatus.DISCONNECTED) {
                    closeClient(mcpClient);
                    setClientStatus(mcpClient, McpServerConnectionStatus.DISCONNECTED, agentProfile);
                }

                mcpClient.setStatus(McpServerConnectionStatus.DISCONNECTED);
                updateOrAddMcpClient(session, mcpClient);
                continue;
            }

            if (server instanceof McpInvalidServerDefinition invalid) {
                McpClient mcpClient = (existingClient != null) ? existingClient : new McpClient(serverName);
                mcpClient.setBuiltin(server.isBuiltin());
                markClientAsInvalid(mcpClient, invalid, session, agentProfile);
                continue;
            }

            // Skipping these keeps a live or pending connection from being rebuilt on every sync;
            // clients in UNAUTHORIZED, ERROR or DISCONNECTED state are connected again.
            if (existingClient != null
                    && (existingClient.getStatus() == McpServerConnectionStatus.CONNECTED
                            || existingClient.getStatus() == McpServerConnectionStatus.CONNECTING)) {
                continue;
            }

            connectServer(session, server, agentProfile);
        }

        // Ensure there is no stale client entry left behind (e.g., server removed while session kept the client).
        session.getMcpClients().removeIf(client -> {
            if (client == null || client.getServer() == null) {
                return true;
            }
            // Built-in clients are never pruned here, even when a built-in definition disappears,
            // for example the KATALON_TESTOPS_MCP_SERVER_NAME server once its URL becomes blank.
            if (client.isBuiltin()) {
                return false;
            }

            if (!desiredServerNames.contains(client.getServer())) {
                closeClient(client);
                return true;
            }
            return false;
        });
    }

    /**
     * Tool selection is stored as an exclusion list, so selecting a tool means removing its name
     * from that list; a server without a setting entry gets one created and saved.
     */
    @Override
    public void selectTool(String server, String tool, AgentProfile agentProfile) {
        String projectLocation = getCurrentProjectLocation();
        AgentSetting agentSetting = agentSettingsStore.loadAgentSetting(projectLocation, agentProfile);

        McpServerSetting setting = findOrCreateMcpServerSetting(agentSetting, server);

        boolean removed = setting.getExcludedTools().remove(tool);
        logger.debug("Tool {} removed from excluded tools: {}", tool, removed);

        agentSettingsStore.saveAgentSetting(projectLocation, agentProfile, agentSetting);
    }

    /**
     * Adds the name to the exclusion list at most once; the setting is saved even when nothing
     * changed.
     */
    @Override
    public void deselectTool(String server, String tool, AgentProfile agentProfile) {
        String projectLocation = getCurrentProjectLocation();
        AgentSetting agentSetting = agentSettingsStore.loadAgentSetting(projectLocation, agentProfile);

        McpServerSetting setting = findOrCreateMcpServerSetting(agentSetting, server);

        if (!setting.getExcludedTools().contains(tool)) {
            setting.getExcludedTools().add(tool);
            logger.debug("Tool {} added to excluded tools", tool);
        } else {
            logger.debug("Tool {} already in excluded tools", tool);
        }

        agentSettingsStore.saveAgentSetting(projectLocation, agentProfile, agentSetting);
    }

    /**
     * Clearing the exclusion list selects every tool, including tools the server offers later.
     */
    @Override
    public void selectAllTools(McpClient server, AgentProfile agentProfile) {
        String projectLocation = getCurrentProjectLocation();
        AgentSetting agentSetting = agentSettingsStore.loadAgentSetting(projectLocation, agentProfile);
        McpServerSetting setting = findOrCreateMcpServerSetting(agentSetting, server.getServer());
        setting.getExcludedTools().clear();
        agentSettingsStore.saveAgentSetting(projectLocation, agentProfile, agentSetting);
    }

    /**
     * Excludes only the tools currently known on the client, so tools the server adds later stay
     * selected. With a null tool list the result is an empty exclusion list, which means every
     * tool is selected.
     */
    @Override
    public void deselectAllTools(McpClient server, AgentProfile agentProfile) {
        String projectLocation = getCurrentProjectLocation();
        AgentSetting agentSetting = agentSettingsStore.loadAgentSetting(projectLocation, agentProfile);

        McpServerSetting setting = findOrCreateMcpServerSetting(agentSetting, server.getServer());

        // Clear any existing excluded tools first
        setting.getExcludedTools().clear();

        // Add all tools to excluded list
        if (server.getAvailableTools() != null) {
            for (McpSchema.Tool tool : server.getAvailableTools()) {
                setting.getExcludedTools().add(tool.name());
            }
            logger.debug("All tools deselected for server: {} ({} tools excluded)",
                    server.getServer(), server.getAvailableTools().size());
        }

        agentSettingsStore.saveAgentSetting(projectLocation, agentProfile, agentSetting);
    }

    @Override
    public CompletableFuture<ResponseMessage> getFollowUpQuestions(AgentSession session, String conversationId,
            String questionId) throws StudioAssistBaseException {
        List<StudioAssistChatItem> validConversation = session.getConversation().getValidChatItems();
        String followUpQuestionRequest = "Based on your last answer, list out 2 follow up questions relating to Katalon to deep dive into it. Output them in the \"suggestedQuestions\" field without explaining into \"finalAnswer\".";
        if (validConversation.isEmpty()) {
            followUpQuestionRequest = "As an automation tester using Katalon Studio, suggest 2 questions. Output them in the \"suggestedQuestions\" field without explaining into \"finalAnswer\".";
        }
        ChatQuestionMessage request = new ChatQuestionMessage(followUpQuestionRequest);
        return null;
    }

    /**
     * Replaces the approved-tool lists of persisted server settings with the given ones, matched
     * by server name; persisted servers absent from the input keep their lists, and input servers
     * without a persisted entry are ignored. Input server names must be unique and lists non-null,
     * because Collectors.toMap throws IllegalStateException on a duplicate key and
     * NullPointerException on a null value.
     */
    @Override
    public void resetApprovedTools(List<McpServerSetting> mcpServerSettings, AgentProfile agentProfile) {
        String projectLocation = getCurrentProjectLocation();
        AgentSetting agentSettings = agentSettingsStore.loadAgentSetting(projectLocation, agentProfile);
        if (agentSettings == null) {
            logger.warn("Agent settings is null, cannot update approved tools.");
            return;
        }

        List<McpServerSetting> persistedServerSettings = agentSettings.getMcpServerSettings();

        if (persistedServerSettings == null || persistedServerSettings.isEmpty()) {
            logger.warn("No persisted server settings found, cannot update approved tools.");
            return;
        }

        Map<String, List<String>> resetApprovedToolsMap = mcpServerSettings.stream()
                .collect(Collectors.toMap(McpServerSetting::getServer, McpServerSetting::getApprovedTools));

        persistedServerSettings.forEach(serverSetting -> {
            List<String> updatedApprovedTools = resetApprovedToolsMap.get(serverSetting.getServer());
            if (updatedApprovedTools != null) {
                serverSetting.setApprovedTools(updatedApprovedTools);
            }
        });

        agentSettingsStore.saveAgentSetting(projectLocation, agentProfile, agentSettings);
    }

    /**
     * Discovers the OAuth authorization server after a 401 and records its host and metadata on
     * the client's Authorization, marking it UNSUPPORTED when the URL is malformed, discovery
     * fails or required features are missing. The client is then published, and when a registered
     * OAuth client already exists a silent token refresh is tried, whose success triggers a fresh
     * connect without user interaction.
     */
    private void handleUnauthorizedClient(AgentSession session, McpClient mcpClient, McpServerDefinition server,
            AgentProfile agentProfile) {
        if (!supportsOAuth(server)) {
            return;
        }

        String serverUrl = "";
        if (server instanceof McpHttpServerDefinition httpServer) {
            serverUrl = httpServer.getUrl();
        } else if (server instanceof McpSseServerDefinition sseServer) {
            serverUrl = sseServer.getUrl();
        }
        if (StringUtils.isEmpty(serverUrl)) {
            return;
        }

        Authorization authorization = mcpClient.getAuthorization();
        if (authorization == null) {
            authorization = new Authorization();
            mcpClient.setAuthorization(authorization);
        }

        try {
            // Metadata is looked up from the base of the server URL, and the Authorization's
            // server is set to the host of the authorization endpoint, which can differ from the
            // MCP server's own host.
            String baseUrl = UrlParser.parseBaseUrl(serverUrl);
            AuthorizationServerMetadata serverMetadata = oauthService.getAuthServerMetadata(baseUrl);
            String serverName = UrlParser.parseHost(serverMetadata.getAuthorizationEndpointURI().toString());
            authorization.setServer(serverName);
            authorization.setServerMetadata(serverMetadata);
            if (!isSupportedAuthorizationServer(serverMetadata)) {
                authorization.setStatus(AuthorizationStatus.UNSUPPORTED);
                authorization.setErrorMessage("Unsupported authorization server configuration");
            }
        } catch (MalformedURLException e) {
            authorization.setStatus(AuthorizationStatus.UNSUPPORTED);
            authorization.setErrorMessage("Invalid server URL: " + serverUrl);
        } catch (OAuthException e) {
            authorization.setStatus(AuthorizationStatus.UNSUPPORTED);
            authorization.setErrorMessage("Failed to fetch authorization server metadata for server URL: " + serverUrl);
        }

        String agentProfileName = agentProfile != null ? agentProfile.getName() : null;
        McpClientUpdatedEvent.post(mcpClient, agentProfileName, eventBroker);

        if (authorization.getClient() != null) {
            Tokens tokens = tryRefreshTokens(mcpClient, server);
            if (tokens != null) {
                // connectServer reloads tokens from storage, where tryRefreshTokens has just saved
                // the new ones.
                connectServer(session, server, agentProfile);
            }
        }
    }

    /**
     * Accepts only metadata advertising everything the registration in requestServerAuthorization
     * relies on: authorization and token endpoints, the authorization_code and refresh_token
     * grants, the code response type, public clients (auth method none) and S256 PKCE. A missing
     * list counts as unsupported rather than as unrestricted.
     */
    private boolean isSupportedAuthorizationServer(AuthorizationServerMetadata metadata) {
        if (metadata.getAuthorizationEndpointURI() == null) {
            return false;
        }
        if (metadata.getTokenEndpointURI() == null) {
            return false;
        }
        if (metadata.getGrantTypes() == null) {
            return false;
        }
        if (!metadata.getGrantTypes().contains(GrantType.AUTHORIZATION_CODE)) {
            return false;
        }
        if (!metadata.getGrantTypes().contains(GrantType.REFRESH_TOKEN)) {
            return false;
        }
        if (metadata.getResponseTypes() == null) {
            return false;
        }
        if (!metadata.getResponseTypes().contains(ResponseType.CODE)) {
            return false;
        }
        if (metadata.getTokenEndpointAuthMethods() == null) {
            return false;
        }
        if (!metadata.getTokenEndpointAuthMethods().contains(ClientAuthenticationMethod.NONE)) {
            return false;
        }
        if (metadata.getCodeChallengeMethods() == null) {
            return false;
        }
        if (!metadata.getCodeChallengeMethods().contains(CodeChallengeMethod.S256)) {
            return false;
        }
        return true;
    }

    /**
     * Exchanges the stored refresh token for new tokens, marks the Authorization AUTHORIZED and
     * saves the tokens. Returns null when OAuth does not apply, no client is registered, metadata
     * cannot be fetched or is unsupported, no refresh token is stored, or saving fails, in which
     * case the new tokens stay on the Authorization. Server metadata is refreshed on the
     * Authorization even when it proves unsupported.
     */
    private Tokens tryRefreshTokens(McpClient mcpClient, McpServerDefinition server) {
        if (!supportsOAuth(server)) {
            return null;
        }

        String serverUrl = "";
        if (server instanceof McpHttpServerDefinition httpServer) {
            serverUrl = httpServer.getUrl();
        } else if (server instanceof McpSseServerDefinition sseServer) {
            serverUrl = sseServer.getUrl();
        }
        if (StringUtils.isEmpty(serverUrl)) {
            return null;
        }

        try {
            Authorization authorization = mcpClient.getAuthorization();
            if (authorization == null || authorization.getClient() == null) {
                return null;
            }

            String baseUrl = UrlParser.parseBaseUrl(serverUrl);
            AuthorizationServerMetadata serverMetadata = oauthService.getAuthServerMetadata(baseUrl);
            String serverName = UrlParser.parseHost(serverMetadata.getAuthorizationEndpointURI().toString());
            authorization.setServer(serverName);
            authorization.setServerMetadata(serverMetadata);
            if (!isSupportedAuthorizationServer(serverMetadata)) {
                return null;
            }

            Tokens tokens = authorization.getTokens();
            if (tokens == null || tokens.getRefreshToken() == null) {
                return null;
            }
            Tokens newTokens = oauthService.refreshToken(tokens.getRefreshToken(),
                    authorization.getClient(), serverMetadata);
            authorization.setTokens(newTokens);
            authorization.setStatus(AuthorizationStatus.AUTHORIZED);
            mcpService.saveOAuthTokens(server.getName(), newTokens);
            return newTokens;
        } catch (MalformedURLException e) {
            logger.error("Invalid MCP server URL: " + serverUrl, e);
        } catch (OAuthException e) {
            logger.error("Failed to load authorization server metadata for URL: " + serverUrl, e);
        } catch (McpClientException e) {
            logger.error("Cannot save new tokens for MCP server: " + server.getName(), e);
        }
        return null;
    }

    /**
     * OAuth is considered only for HTTP and SSE definitions, the two types that carry a URL here.
     */
    private boolean supportsOAuth(McpServerDefinition server) {
        if (!(server instanceof McpHttpServerDefinition) && !(server instanceof McpSseServerDefinition)) {
            return false;
        }
        return true;
    }

    /**
     * Any configured header counts, not only Authorization; servers with headers skip the OAuth
     * flow on a 401 and have a cached Authorization dropped after connecting.
     */
    private boolean hasPreConfiguredAuth(McpServerDefinition server) {
        if (server instanceof McpHttpServerDefinition httpServer) {
            return httpServer.getHeaders() != null && !httpServer.getHeaders().getHeaderParams().isEmpty();
        } else if (server instanceof McpSseServerDefinition sseServer) {
            return sseServer.getHeaders() != null && !sseServer.getHeaders().getHeaderParams().isEmpty();
        }
        return false;
    }

    /**
     * Drives the tool loop one step at a time. Each step increments the session turn counter, lets
     * the tool environment evict idle servers, and runs doProcessAgentMessage; a non-null step
     * result repeats the loop, while null ends it. Later approvals, denials or acknowledgements
     * call back in to resume a paused loop.
     */
    private CompletableFuture<ResponseMessage> processAgentMessage(AgentSession session, AgentMessage agentMessage,
            AgentProfile agentProfile) {
        if (agentMessage == null) {
            return CompletableFuture.completedFuture(null);
        }

        session.incrementTurnCounter();

        if (isDynamicToolsEnabled()) {
            IToolEnvironmentManager envManager = session.getToolEnvironmentManager();
            if (envManager != null) {
                int currentTurn = session.getTurnCounter();
                // Evict servers that have not been used recently
                envManager.evictUnused(currentTurn);
            }
        }

        CompletableFuture<ResponseMessage> future = doProcessAgentMessage(session, agentMessage, agentProfile);
        if (future == null) {
            return CompletableFuture.completedFuture(null);
        }
        // A null agentMessage also ends the loop at the top of this method, which is how a
        // cancelled tool call stops the chain built by callTool.
        return future.thenCompose(msg -> {
            if (msg == null) {
                return CompletableFuture.completedFuture(null);
            }
            return processAgentMessage(session, agentMessage, agentProfile);
        });
    }

    /**
     * Chooses the next action: resume a call already CALLING, else take the first REQUESTED child,
     * else dequeue the next pending call, else ask the model for a new answer. Before running a
     * call it applies the max-tool-call gate and the approval gate; returning null pauses the loop
     * after publishing the state the user must act on.
     */
    private CompletableFuture<ResponseMessage> doProcessAgentMessage(AgentSession session,
            AgentMessage agentMessage, AgentProfile agentProfile) {
        if (agentMessage.isFinished()) {
            return null;
        }
        ToolCallMessage callingTool = agentMessage.getFirstToolCall(
                ToolCallStatus.CALLING);
        if (callingTool != null) {
            return callTool(session, agentMessage, callingTool, agentProfile);
        }
        ToolCallMessage requestedTool = agentMessage.getFirstToolCall(
                ToolCallStatus.REQUESTED);
        if (requestedTool == null) {
            List<ToolCallMessage> requestedToolCalls = agentMessage.getRequestedToolCalls();
            if (requestedToolCalls.isEmpty()) {
                return generateAnswer(session, agentMessage, agentProfile).thenCompose(newAnswer -> {
                    if (newAnswer == null) {
                        return CompletableFuture.completedFuture(null);
                    }
                    // The new response takes the agent message's id so it is handled as a
                    // continuation of the same message.
                    newAnswer.setMessageId(agentMessage.getMessageId());
                    return processAgentResponseMessage(session, Pair.of(agentMessage, newAnswer), agentProfile);
                });
            }
            // Pending calls become children only when reached, so calls still queued are not yet
            // part of the message's children.
            requestedTool = requestedToolCalls.remove(0);
            agentMessage.addChild(requestedTool);
        }
        AgentSetting agentSetting = getAgentSetting(agentProfile);
        // At the limit the first pass sets REVIEWING and pauses; while the status is REVIEWING or
        // REJECTED later passes keep pausing, and only ACKNOWLEDGED lets calls continue.
        if (agentMessage.isReachedMaxToolCalls(agentSetting)) {
            MaxedToolCallStatus maxedToolCallStatus = agentMessage.getMaxedToolCallStatus();
            if (maxedToolCallStatus == null) {
                agentMessage.setMaxedToolCallStatus(MaxedToolCallStatus.REVIEWING);
                onAgentMessageUpdated(session.getConversation().getConversationId(), agentMessage);
                return null;
            }
            if (maxedToolCallStatus != MaxedToolCallStatus.ACKNOWLEDGED) {
                return null;
            }
        }
        if (!isToolApproved(session, requestedTool, agentSetting)) {
            requestedTool.setStatus(ToolCallStatus.REVIEWING);
            onAgentMessageUpdated(session.getConversation().getConversationId(), agentMessage);
            return null;
        }

        return callTool(session, agentMessage, requestedTool, agentProfile);
    }

    /**
     * Marks the call CALLING and publishes it, notifies toolManager, runs the call with one-time
     * reconnect retries, then records output and status: SUCCESS also marks the server as used for
     * eviction, while an error result or an exception becomes FAILED with an "Error: " prefix. The
     * loop then continues through processAgentMessage.
     */
    private CompletableFuture<ResponseMessage> callTool(AgentSession session, AgentMessage agentMessage,
            ToolCallMessage toolCallMessage, AgentProfile agentProfile) {
        String conversationId = session.getConversation().getConversationId();
        toolCallMessage.setStatus(ToolCallStatus.CALLING);
        onAgentMessageUpdated(conversationId, agentMessage);

        toolManager.onToolExecutionStarting(session, agentMessage, toolCallMessage);

        return callTool(session, toolCallMessage, agentProfile, false, false)
                .handle((result, throwable) -> {
                    ToolCallStatus callStatus = toolCallMessage.getStatus();
                    // stopGeneration may have marked this call CANCELLED while it ran; the late
                    // result is discarded, and returning null passes a null message to
                    // processAgentMessage, which ends the loop.
                    if (callStatus == ToolCallStatus.CANCELLED) {
                        toolManager.onToolExecutionFinished(session, agentMessage, toolCallMessage, null, true);
                        return null;
                    }

                    if (throwable != null) {
                        toolCallMessage.setStatus(ToolCallStatus.FAILED);
                        toolCallMessage.setOutput("Error: " + throwable.getMessage());
                        toolManager.onToolExecutionFinished(session, agentMessage, toolCallMessage, null, true);
                    } else {
                        // A null result counts as an empty successful output; the Boolean half of
                        // the pair flags an error result reported by the tool itself.
                        String textContent = result != null ? result.getLeft() : "";
                        boolean isError = result != null && Boolean.TRUE.equals(result.getRight());
                        if (isError) {
                            toolCallMessage.setOutput("Error: " + textContent);
                            toolCallMessage.setStatus(ToolCallStatus.FAILED);
                        } else {
                            toolCallMessage.setOutput(textContent);
                            toolCallMessage.setStatus(ToolCallStatus.SUCCESS);
                            trackServerUsage(session, toolCallMessage);
                        }
                        toolManager.onToolExecutionFinished(session, agentMessage, toolCallMessage, textContent, isError);
                    }
                    onAgentMessageUpdated(conversationId, agentMessage);
                    return agentMessage;
                }).thenCompose(msg -> processAgentMessage(session, msg, agentProfile));
    }

    /**
     * Calls the tool through mcpService and retries at most once per kind of failure, the two
     * flags recording which retry has been used. handle(Pair::of) turns success and failure into
     * one value so the recovery can return a new future. Example: an unauthorized failure
     * reconnects and retries with retriedAfterUnauthorized true, and a second unauthorized failure
     * then fails with that error.
     */
    private CompletableFuture<Pair<String, Boolean>> callTool(AgentSession session, ToolCallMessage toolCallMessage,
            AgentProfile agentProfile, boolean retriedAfterUnauthorized, boolean retriedAfterServerNotFound) {
        return mcpService.callTool(toolCallMessage)
                .handle(Pair::of)
                .thenCompose(outcome -> {
                    Throwable throwable = unwrapCompletionException(outcome.getRight());
                    if (throwable == null) {
                        return CompletableFuture.completedFuture(outcome.getLeft());
                    }
                    if (throwable instanceof McpClientUnauthorizedException) {
                        if (retriedAfterUnauthorized) {
                            return CompletableFuture.failedFuture(throwable);
                        }
                        logger.info("Tool execution failed with unauthorized status on server {}, attempting automatic reconnection",
                                toolCallMessage.getServer());
                        return reconnectUnauthorizedServer(session, toolCallMessage.getServer(), agentProfile)
                                .thenCompose(reconnected -> {
                                    if (!Boolean.TRUE.equals(reconnected)) {
                                        return CompletableFuture.failedFuture(throwable);
                                    }
                                    return callTool(session, toolCallMessage, agentProfile, true,
                                            retriedAfterServerNotFound);
                                });
                    }
                    // Recognised by its message text, matched case-insensitively, and only for a
                    // McpClientException.
                    if (throwable instanceof McpClientException
                            && StringUtils.containsIgnoreCase(throwable.getMessage(), "Server not found")
                            && !retriedAfterServerNotFound) {
                        String serverName = toolCallMessage.getServer();
                        logger.info("Tool execution failed with 'Server not found' for {}, attempting reconnect", serverName);
                        McpServerDefinition serverDefinition = getServerDefinition(serverName, agentProfile);
                        if (serverDefinition != null) {
                            McpServerConnectOptions reconnectOptions = McpServerConnectOptions.builder()
                                    .forceReconnect(true)
                                    .connectTimeoutSeconds(MCP_RECONNECT_TIMEOUT_SECONDS)
                                    .build();
                            // The retry runs whether the reconnect reports true or false; any
                            // exceptional failure of the reconnect or of the retried call is
                            // logged and replaced by the original error.
                            return connectServerInternal(session, serverDefinition, agentProfile, reconnectOptions)
                                    .thenCompose(reconnected -> callTool(session, toolCallMessage, agentProfile,
                                            retriedAfterUnauthorized, true))
                                    .exceptionallyCompose(reconnectError -> {
                                        logger.error("Reconnect after 'Server not found' failed for {}", serverName, reconnectError);
                                        return CompletableFuture.failedFuture(throwable);
                                    });
                        }
                    }
                    // Also reached when no definition exists for the server, so a 'Server not
                    // found' failure then fails without a retry.
                    return CompletableFuture.failedFuture(throwable);
                });
    }

    /**
     * Returns false without reconnecting when the session has no client or no definition for the
     * server. Otherwise the client is shown as UNAUTHORIZED, session tokens are renewed first for
     * KATALON_TESTOPS_MCP_SERVER_NAME, whose bearer token comes from the session, and a forced
     * reconnect with a timeout follows; the result is connectServerInternal's success flag.
     */
    private CompletableFuture<Boolean> reconnectUnauthorizedServer(AgentSession session, String serverName,
            AgentProfile agentProfile) {
        McpClient mcpClient = session.getMcpClient(serverName);
        if (mcpClient == null) {
            return CompletableFuture.completedFuture(false);
        }
        McpServerDefinition serverDefinition = getServerDefinition(serverName, agentProfile);
        if (serverDefinition == null) {
            return CompletableFuture.completedFuture(false);
        }
        setClientStatus(mcpClient, McpServerConnectionStatus.UNAUTHORIZED, agentProfile);
        updateOrAddMcpClient(session, mcpClient);

        if (KATALON_TESTOPS_MCP_SERVER_NAME.equals(serverName)) {
            try {
                sessionManager.renewTokens();
            } catch (SessionException e) {
                logger.error("Cannot reconnect {}: failed to renew KatOne token", serverName, e);
                return CompletableFuture.completedFuture(false);
            }
        }
        McpServerConnectOptions reconnectOptions = McpServerConnectOptions.builder()
                .forceReconnect(true)
                .connectTimeoutSeconds(MCP_RECONNECT_TIMEOUT_SECONDS)
                .build();
        return connectServerInternal(session, serverDefinition, agentProfile, reconnectOptions);
    }

    /**
     * Uses the OAuth access token when one is present, otherwise an empty string; for
     * KATALON_TESTOPS_MCP_SERVER_NAME the value from getKatOneToken replaces it, falling back to
     * an empty string when the session has no token.
     */
    private String resolveServerToken(McpServerDefinition server, Tokens tokens) {
        AccessToken accessToken = tokens == null ? null : tokens.getAccessToken();
        String token = accessToken == null ? "" : accessToken.getValue();
        if (server.getName().equals(KATALON_TESTOPS_MCP_SERVER_NAME)) {
            AuthenticationToken katOneToken = sessionManager.getKatOneToken();
            token = katOneToken != null ? katOneToken.getAccessToken() : "";
        }
        return token;
    }

    /**
     * Extra headers apply only to KATALON_TESTOPS_MCP_SERVER_NAME; the account id is sent as text,
     * so an id of 42 gives the header X-Account-Id: 42.
     */
    private Map<String, String> resolveConnectHeaders(McpServerDefinition server) {
        if (!KATALON_TESTOPS_MCP_SERVER_NAME.equals(server.getName())) {
            return Collections.emptyMap();
        }
        Account account = sessionManager.getAccount();
        if (account != null && account.getId() != null) {
            Map<String, String> headers = new HashMap<>();
            headers.put(X_ACCOUNT_ID_HEADER, String.valueOf(account.getId()));
            return headers;
        }
        logger.warn("No active account available; {} header will be omitted for {}", X_ACCOUNT_ID_HEADER,
                KATALON_TESTOPS_MCP_SERVER_NAME);
        return Collections.emptyMap();
    }

    /**
     * Builds the tool map and system instructions for one model call, then hands them to
     * doGenerateAnswer. With dynamic tools on, the capability manifest is rebuilt and the tool map
     * comes from the session's ToolEnvironmentManager plus, when allowed, the meta-tool; any
     * exception on that path falls back to all connected, enabled, non-excluded tools and the
     * plain profile prompt.
     */
    private CompletableFuture<ResponseMessage> generateAnswer(AgentSession session, AgentMessage agentMessage,
            AgentProfile agentProfile) {
        Map<String, List<McpSchema.Tool>> availableTools;
        List<String> systemInstructions;

        if (isDynamicToolsEnabled()) {
            try {
                AgentSetting agentSetting = getAgentSetting(agentProfile);
                CapabilityManifest manifest = CapabilityManifestBuilder.build(session, agentSetting);
                session.setCapabilityManifest(manifest);

                ToolEnvironmentManager envManager = getOrCreateToolEnvironmentManager(session);
                Map<String, List<McpSchema.Tool>> activeSchemas = envManager.getActiveToolSchemas(session, agentSetting);

                // Refresh the manifest when the active schemas changed
                if (envManager.hasSchemaChanged()) {
                    logger.debug("Schema change detected, refreshing capability manifest");
                    // The manifest is rebuilt a second time only when getActiveToolSchemas reports
                    // a change, so the prompt is built from a manifest taken after the active
                    // schemas were computed.
                    manifest = CapabilityManifestBuilder.build(session, agentSetting);
                    session.setCapabilityManifest(manifest);
                }

                RuntimePromptBuilder promptBuilder = PROMPT_BUILDER;
                // Exclude meta-tool during multi-phase execution
                boolean inMultiPhaseExecution = session.getMultiPhaseExecutionPlan() != null;
                // The meta-tool is offered only while this message may still load servers, not
                // every server is already loaded, and no multi-phase plan is running;
                // metaToolDisabled below is the exact negation, so the prompt and the tool map
                // agree.
                boolean includeMetaTool = !agentMessage.isMetaToolExcluded()
                        && !session.isAllServersLoaded()
                        && !inMultiPhaseExecution;
                availableTools = promptBuilder.buildToolsMap(activeSchemas, includeMetaTool);

                List<String> baseInstructions = loadAgentSystemInstructions(toProfileName(agentProfile));
                // Only the first instruction is used as the base prompt;
                // loadAgentSystemInstructions returns at most one element.
                String basePrompt = baseInstructions.isEmpty() ? "" : baseInstructions.get(0);
                boolean metaToolDisabled = agentMessage.isMetaToolExcluded()
                        || session.isAllServersLoaded()
                        || inMultiPhaseExecution;
                systemInstructions = promptBuilder.buildSystemPromptSections(basePrompt,
                        manifest, new ArrayList<>(envManager.getActiveServers()), metaToolDisabled,
                        envManager.getDefaultServers(), session.getMultiPhaseExecutionPlan());
            } catch (Exception e) {
                logger.warn("Dynamic tool loading failed, falling back to static tools", e);
                availableTools = getTools(session, agentProfile);
                systemInstructions = loadAgentSystemInstructions(toProfileName(agentProfile));
            }
        } else {
            availableTools = getTools(session, agentProfile);
            systemInstructions = loadAgentSystemInstructions(toProfileName(agentProfile));
        }

        return doGenerateAnswer(session, agentMessage, agentProfile, availableTools, systemInstructions);
    }

    /**
     * Used after a handled meta-tool call or a phase transition, when the caller has already built
     * the tool map. The prompt reuses the session's stored manifest instead of rebuilding it, and
     * without a manifest or environment manager it falls back to the plain profile prompt.
     */
    private CompletableFuture<ResponseMessage> generateAnswerWithTools(AgentSession session, AgentMessage agentMessage, AgentProfile agentProfile,
            Map<String, List<McpSchema.Tool>> tools) {
        // Uses the given tools instead of recomputing them from the tool environment.
        List<String> systemInstructions;
        if (isDynamicToolsEnabled()) {
            CapabilityManifest manifest = session.getCapabilityManifest();
            IToolEnvironmentManager envManager = session.getToolEnvironmentManager();
            if (manifest != null && envManager != null) {
                List<String> baseInstructions = loadAgentSystemInstructions(toProfileName(agentProfile));
                String basePrompt = baseInstructions.isEmpty() ? "" : baseInstructions.get(0);
                // The meta-tool counts as absent when the map lacks the "__meta" key, so the
                // prompt is built with the meta-tool disabled whenever the model was not given it.
                boolean effectivelyMetaExcluded = agentMessage.isMetaToolExcluded()
                        || (tools != null && !tools.containsKey("__meta"));
                systemInstructions = PROMPT_BUILDER.buildSystemPromptSections(basePrompt,
                        manifest, new ArrayList<>(envManager.getActiveServers()), effectivelyMetaExcluded,
                        envManager.getDefaultServers(), session.getMultiPhaseExecutionPlan());
            } else {
                systemInstructions = loadAgentSystemInstructions(toProfileName(agentProfile));
            }
        } else {
            systemInstructions = loadAgentSystemInstructions(toProfileName(agentProfile));
        }
        return doGenerateAnswer(session, agentMessage, agentProfile, tools, systemInstructions);
    }

    /**
     * Sends one agent-mode request through Failsafe with the agent retry policy and a 90-second
     * cap over all attempts together, and always completes its own future normally: with the
     * response, or with null when the message was already finished or every attempt failed. On
     * failure it adds a FAILED answer child with a friendly message, marks the message FAILED,
     * publishes it and posts a chat-error tracking event.
     */
    private CompletableFuture<ResponseMessage> doGenerateAnswer(AgentSession session, AgentMessage agentMessage,
            AgentProfile agentProfile, Map<String, List<McpSchema.Tool>> availableTools, List<String> systemInstructions) {
        CompletableFuture<ResponseMessage> completableFuture = new CompletableFuture<>();
        String agentMode = ChatMode.AGENT.getName();

        String questionLogInfo = String.format("conversationId: %s | questionId: %s",
                session.getConversation().getConversationId(),
                agentMessage.getMessageId());

        logger.info("[{}] *** Generating answer ... | {} ***", agentMode, questionLogInfo);

        // Create retry policy for AGENT mode
        RetryPolicy<Object> retryPolicy = StudioAssistRetryPolicy.createAgentModeRetryPolicy();

        // Wrap the HTTP call with retry logic
        CompletableFuture<ResponseMessage> retryableFuture = Failsafe.with(retryPolicy)
                .getStageAsync(() -> {
                    logger.info("[{}] *** Failsafe supplier executing | isFinished={} | {} ***",
                            agentMode, agentMessage.isFinished(), questionLogInfo);

                    // Checked on every attempt, so a stop between retries ends the retry sequence
                    // instead of sending another request.
                    if (agentMessage.isFinished()) {
                        logger.info("[{}] *** Generate answer stopped, aborting retry | {} ***",
                                agentMode, questionLogInfo);
                        return CompletableFuture.<ResponseMessage>completedFuture(null);
                    }

                    List<StudioAssistChatItem> conversation = session.getConversation().getValidChatItems();
                    String conversationId = session.getConversation().getConversationId();

                    // Get or initialize condensing state
                    CondensingState condensingState = session.getConversation().getCondensingState();
                    // Condensing state is created lazily on the conversation and passed to every
                    // request, so it carries over between turns of the same conversation.
                    if (condensingState == null) {
                        condensingState = new CondensingState();
                        session.getConversation().setCondensingState(condensingState);
                    }

                    return studioAssistService.sendMessage(
                            PromptType.AGENT,
                            conversation,
                            null,
                            availableTools,
                            systemInstructions,
                            conversationId,
                            condensingState);
                }).toCompletableFuture()
                .orTimeout(90, TimeUnit.SECONDS); // 90-second overall timeout

        retryableFuture.whenComplete((result, throwable) -> {
            if (throwable != null) {
                // If message was already finished, this is a late result from a cancelled request.
                // Don't process as error — just ignore it.
                if (agentMessage.isFinished()) {
                    logger.debug("[{}] *** Generate answer completed with exception but message already finished | {} ***",
                            agentMode, questionLogInfo);
                    completableFuture.complete(null);
                    return;
                }

                // Extract the actual exception from CompletionException
                Throwable actualException = throwable;
                if (throwable instanceof CompletionException && throwable.getCause() != null) {
                    actualException = throwable.getCause();
                }

                logger.debug("[{}] *** Generate answer completed with exception | {} | exception: {} | message: {} ***",
                        agentMode, questionLogInfo, actualException.getClass().getSimpleName(),
                        actualException.getMessage());
                // All retries exhausted - create error response
                StudioAssistChatAnswerMessage errorMessage = new StudioAssistChatAnswerMessage();
                // The error answer is added as a child directly rather than routed through
                // processAgentResponseMessage, and the null completion below stops the caller's
                // chain.
                errorMessage.setMessageId(agentMessage.getMessageId());
                errorMessage.setFinalAnswer(StudioAssistErrorMapper.toFriendlyMessage(actualException.getMessage()));
                errorMessage.setStatus(StudioAssistChatAnswerStatus.FAILED);
                agentMessage.addChild(errorMessage);
                agentMessage.setStatus(AgentMessageStatus.FAILED);
                onAgentMessageUpdated(session.getConversation().getConversationId(), agentMessage);

                // Track the error
                String errorCode = ChatErrorTrackingEvent
                        .getErrorCodeFromException(actualException);
                eventBroker.post("STUDIOASSIST_TRACK_CHAT_ERROR",
                        ChatErrorTrackingEvent.builder()
                                .errorCode(errorCode)
                                .conversationId(session.getConversation().getConversationId())
                                .questionId(agentMessage.getMessageId())
                                .chatMode(ChatMode.AGENT.getName().toLowerCase())
                                .build());

                logger.error("Error generating answer for message {}: {}",
                        agentMessage.getMessageId(), actualException.getMessage(), actualException);

                completableFuture.complete(null);
            } else {
                if (agentMessage.isFinished()) {
                    logger.debug("[{}] *** Generate answer stopped | {} ***", agentMode, questionLogInfo);
                } else {
                    logger.debug("[{}] *** Generate answer completed successfully | {} ***", agentMode, questionLogInfo);
                }
                completableFuture.complete(result);
            }
        });

        return completableFuture;
    }

    /**
     * Collects distinct, non-blank file paths of the question's attachments, leaving out reference
     * attachments; a null question or an absent or empty attachment list gives an empty result.
     */
    private List<String> getRetriedAttachmentPaths(ChatQuestionMessage question) {
        if (question == null || question.getAttachments() == null || question.getAttachments().isEmpty()) {
            return List.of();
        }

        return question.getAttachments().stream()
                .filter(attachment -> !(attachment instanceof ReferenceChatAttachment))
                .map(StudioAssistChatAttachment::getFilePath)
                .filter(path -> path != null && !path.isBlank())
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * A tool is approved when auto approval is on, or when either the conversation's approved map
     * or a persisted server setting lists its name under the call's server; both server and tool
     * names must match exactly.
     */
    private boolean isToolApproved(AgentSession session, ToolCallMessage toolCallMessage, AgentSetting agentSetting) {
        if (agentSetting.isAutoToolApproval()) {
            return true;
        }
        return Stream.concat(
                session.getConversation().getApprovedTools().entrySet().stream(),
                agentSetting.getMcpServerSettings().stream()
                        .map(setting -> Map.entry(setting.getServer(), setting.getApprovedTools())))
                .anyMatch(approvalEntry -> StringUtils.equals(approvalEntry.getKey(), toolCallMessage.getServer())
                        && approvalEntry.getValue().contains(toolCallMessage.getTool().name()));
    }

    private void onAgentMessageUpdated(String conversationId, AgentMessage agentMessage) {
        AgentMessageUpdatedEvent event = AgentMessageUpdatedEvent.create(conversationId, agentMessage);
        eventBroker.post(event.getTopic(), event);
    }

    /**
     * Returns the first setting for the server, adding an empty one to the loaded AgentSetting
     * when none exists; saving the setting is left to the caller.
     */
    private McpServerSetting findOrCreateMcpServerSetting(AgentSetting agentSetting, String serverName) {
        McpServerSetting setting = agentSetting.getMcpServerSettings().stream()
                .filter(s -> serverName.equals(s.getServer()))
                .findFirst()
                .orElse(null);

        if (setting == null) {
            setting = new McpServerSetting(serverName);
            agentSetting.getMcpServerSettings().add(setting);
            logger.debug("Created new McpServerSetting for server: {}", serverName);
        }

        return setting;
    }

    /**
     * Looks the name up among the stored user definitions and the built-ins, taking the first
     * match; settings are reloaded and the built-ins rebuilt on each call.
     */
    private McpServerDefinition getServerDefinition(String serverName, AgentProfile agentProfile) {
        String projectLocation = getCurrentProjectLocation();
        McpSetting mcpSetting = agentSettingsStore.loadMcpSetting(projectLocation, agentProfile);
        mcpSetting.addServers(getBuiltinServers());
        return mcpSetting.getServers().stream()
                .filter(server -> serverName.equals(server.getName()))
                .findFirst().orElse(null);
    }

    /**
     * Builds up to three built-in definitions on each call: the remote server named by
     * KATALON_MCP_SERVER_NAME, the local server at mcpServerManager's endpoint, and the
     * KATALON_TESTOPS_MCP_SERVER_NAME server only when an environment override or the discovery
     * service supplies a non-blank URL.
     */
    private List<McpServerDefinition> getBuiltinServers() {
        List<McpServerDefinition> builtinServers = new ArrayList<>();
        String katalonMcpServerUrl = StringUtils.firstNonBlank(System.getenv(KATALON_MCP_SERVER_URL_VARIABLE),
                KATALON_MCP_SERVER_DEFAULT_URL);
        builtinServers.add(McpHttpServerDefinition.builtin(KATALON_MCP_SERVER_NAME, "Katalon MCP", katalonMcpServerUrl));

        McpHttpServerHeader headers = new McpHttpServerHeader();
        try {
            McpServerConfiguration config = mcpServerPreferences.getConfig();
            // A bearer header is added only when the local server's configuration enables
            // authentication with a non-blank token; a failed preference load leaves the headers
            // empty.
            if (config != null && config.isAuthenticationEnabled() && !config.getToken().isBlank()) {
                headers.setHeaderParams("Authorization", "Bearer " + config.getToken());
            }
        } catch (StudioAssistLoadingConfigException e) {
            logger.error("Failed to load mcp server preference", e);
        }
        builtinServers.add(McpHttpServerDefinition.builtin("katalon-studio", "Katalon Studio MCP", mcpServerManager.getStreamableEndpointUrl(), headers));

        String katalonTestOpsMcpServerUrl = StringUtils.firstNonBlank(
                System.getenv(KATALON_TESTOPS_MCP_SERVER_URL_VARIABLE),
                discoveryService.getServerUrl(ServerType.TESTOPSMCP));
        if (StringUtils.isNotBlank(katalonTestOpsMcpServerUrl)) {
            builtinServers.add(McpHttpServerDefinition.builtin(KATALON_TESTOPS_MCP_SERVER_NAME, "Katalon True Platform MCP",
                    katalonTestOpsMcpServerUrl));
        }
        return builtinServers;
    }

    /**
     * Closes any connection, clears the tools and shows the definition's configuration message as
     * an ERROR, so an invalid entry never offers tools to the model.
     */
    private void markClientAsInvalid(McpClient mcpClient, McpInvalidServerDefinition invalid, AgentSession session,
            AgentProfile agentProfile) {
        closeClient(mcpClient);
        mcpClient.setAvailableTools(new ArrayList<>());
        mcpClient.setConnectionError(new McpClientException(invalid.getInvalidConfigMessage()));
        setClientStatus(mcpClient, McpServerConnectionStatus.ERROR, agentProfile);
        updateOrAddMcpClient(session, mcpClient);
    }

    /**
     * Posts an McpClientUpdatedEvent only when the status actually changes, so repeated calls with
     * the same status stay silent.
     */
    private void setClientStatus(McpClient mcpClient, McpServerConnectionStatus status, AgentProfile agentProfile) {
        McpServerConnectionStatus oldStatus = mcpClient.getStatus();
        mcpClient.setStatus(status);
        if (oldStatus != status) {
            String agentProfileName = agentProfile != null ? agentProfile.getName() : null;
            McpClientUpdatedEvent event = McpClientUpdatedEvent.create(mcpClient, agentProfileName);
            eventBroker.post(event.getTopic(), event);
        }
    }

    /**
     * Under the client list's monitor, replaces the first entry with the same server name by the
     * given object, or appends it when none matches, so the given client object supersedes the one
     * stored before.
     */
    private void updateOrAddMcpClient(AgentSession session, McpClient newClient) {
        List<McpClient> clients = session.getMcpClients();
        synchronized (clients) {
            boolean found = false;
            for (int i = 0; i < clients.size(); i++) {
                McpClient existingClient = clients.get(i);
                if (newClient.getServer().equals(existingClient.getServer())) {
                    clients.set(i, newClient);
                    found = true;
                    break;
                }
            }
            if (!found) {
                session.addMcpClient(newClient);
            }
        }
    }

    /**
     * Loads the setting with no project location and no profile, returning a new default
     * AgentSetting when nothing is stored.
     */
    public AgentSetting getAgentSetting() {
        AgentSetting setting = agentSettingsStore.loadAgentSetting(null, null);
        return setting != null ? setting : new AgentSetting();
    }

    /**
     * A null profile falls back to the profile-less setting; otherwise the current project's
     * setting for the profile is returned, or a default one when none is stored.
     */
    @Override
    public AgentSetting getAgentSetting(AgentProfile agentProfile) {
        if (agentProfile == null) {
            return getAgentSetting();
        }
        String projectLocation = getCurrentProjectLocation();
        AgentSetting agentSetting = agentSettingsStore.loadAgentSetting(projectLocation, agentProfile);
        return agentSetting != null ? agentSetting : new AgentSetting();
    }

    /**
     * Lists the tools the model may use as ToolCallMessage entries: only CONNECTED clients of
     * servers that are not disabled, minus each server's excluded tools. computeIfAbsent only
     * fills the local lookup map; nothing is persisted.
     */
    @Override
    public List<ToolCallMessage> getAvailableTools(AgentSession session, AgentProfile agentProfile) {
        AgentSetting agentSetting = getAgentSetting(agentProfile);

        HashMap<String, McpServerSetting> serverSettings = new HashMap<>();
        agentSetting.getMcpServerSettings()
                .forEach(setting -> serverSettings.put(setting.getServer(), setting));
        return session.getMcpClients().stream()
                .filter(mcpClient -> mcpClient.getStatus() == McpServerConnectionStatus.CONNECTED)
                .filter(mcpClient -> !agentSetting.getDisabledServers().contains(mcpClient.getServer()))
                .flatMap(mcpClient -> mcpClient.getAvailableTools().stream()
                        .filter(tool -> {
                            McpServerSetting serverSetting = serverSettings.computeIfAbsent(mcpClient.getServer(),
                                    name -> new McpServerSetting());
                            List<String> excludedTools = serverSetting.getExcludedTools();
                            return !excludedTools.contains(tool.name());
                        })
                        .map(tool -> ToolUtil.toToolCallMessage(mcpClient, tool)))
                .collect(Collectors.toList());
    }

    /**
     * This and the next three methods delegate unchanged to entityModificationService.
     */
    @Override
    public boolean undoEntityModification(AgentSession session, Entity entity) {
        return entityModificationService.undoEntityModification(session, entity);
    }

    @Override
    public boolean markEntityModificationReviewed(AgentSession session, Entity entity) {
        return entityModificationService.markEntityModificationReviewed(session, entity);
    }

    @Override
    public boolean undoAllEntityModifications(AgentSession session, AgentMessage agentMessage) {
        return entityModificationService.undoAllEntityModifications(session, agentMessage);
    }

    @Override
    public boolean markAllEntityModificationsReviewed(AgentSession session, AgentMessage agentMessage) {
        return entityModificationService.markAllEntityModificationsReviewed(session, agentMessage);
    }

    /**
     * Same filtering as getAvailableTools, grouped by server name; a connected server whose tools
     * are all excluded still appears with an empty list. Client server names must be unique,
     * because Collectors.toMap throws IllegalStateException on a duplicate key.
     */
    private Map<String, List<McpSchema.Tool>> getTools(AgentSession session, AgentProfile agentProfile) {
        AgentSetting agentSetting = getAgentSetting(agentProfile);
        HashMap<String, McpServerSetting> serverSettings = new HashMap<>();
        agentSetting.getMcpServerSettings().forEach(setting -> serverSettings.put(setting.getServer(), setting));
        return session.getMcpClients().stream()
                .filter(mcpClient -> mcpClient.getStatus() == McpServerConnectionStatus.CONNECTED)
                .filter(mcpClient -> !agentSetting.getDisabledServers().contains(mcpClient.getServer()))
                .map(mcpClient -> {
                    List<McpSchema.Tool> tools = mcpClient.getAvailableTools().stream()
                            .filter(tool -> !serverSettings
                                    .computeIfAbsent(mcpClient.getServer(), name -> new McpServerSetting())
                                    .getExcludedTools()
                                    .contains(tool.name()))
                            .toList();
                    return Map.entry(mcpClient.getServer(), tools);
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Reads the profile's prompt file as UTF-8 and returns its trimmed text as a single-element
     * list. A blank profile name, a missing file or a read failure gives an empty list; a blank
     * file also ends up empty, because trimToNull yields null, List.of rejects it with
     * NullPointerException, and the catch returns an empty list.
     */
    private List<String> loadAgentSystemInstructions(String agentProfileName) {
        if (StringUtils.isBlank(agentProfileName)) {
            return List.of();
        }

        try {
            File promptFile = agentProfileManager.getPromptFile(agentProfileName);
            if (promptFile == null || !promptFile.exists() || !promptFile.isFile()) {
                return List.of();
            }

            String content = Files.readString(promptFile.toPath(), StandardCharsets.UTF_8);
            return List.of(StringUtils.trimToNull(content));
        } catch (Exception e) {
            logger.warn("Unable to load agent profile prompt.md", e);
            return List.of();
        }
    }

    /**
     * Trimmed profile name, or null when the profile or its name is null or blank, which makes
     * loadAgentSystemInstructions return no instructions.
     */
    private static String toProfileName(AgentProfile agentProfile) {
        if (agentProfile == null) {
            return null;
        }
        return StringUtils.trimToNull(agentProfile.getName());
    }

    /**
     * Null when no project is open; the settings store then receives a null location.
     */
    private String getCurrentProjectLocation() {
        ProjectEntity project = ProjectController.getInstance().getCurrentProject();
        return project != null ? project.getLocation() : null;
    }

    /**
     * Maps the error type recorded in the local server's configuration to a message formatted with
     * its port and error detail, using an empty detail when none is stored. Without a
     * configuration or error type, or when loading fails, the given message is returned unchanged.
     */
    private String getKatalonStudioServerErrorMessage(String defaultMessage) {
        try {
            McpServerConfiguration config = mcpServerPreferences.getConfig();
            if (config == null || config.getErrorType() == null) {
                return defaultMessage;
            }

            String detail = config.getErrorDetail() != null ? config.getErrorDetail() : "";
            int port = config.getPort();
            return switch (config.getErrorType()) {
                case PORT_IN_USED -> String.format(
                        ComposerStudioAssistConstants.MCP_SERVER_ERROR_PORT_IN_USED,
                        port, detail);
                case DISABLED_SERVER -> ComposerStudioAssistConstants.MCP_SERVER_ERROR_DISABLED_SERVER;
                case UNABLE_TO_START -> String.format(
                        ComposerStudioAssistConstants.MCP_SERVER_ERROR_UNABLE_TO_START,
                        port, detail);
                case GENERAL_ERROR -> String.format(
                        ComposerStudioAssistConstants.MCP_SERVER_ERROR_GENERAL,
                        port, detail);
            };
        } catch (StudioAssistLoadingConfigException e) {
            logger.warn("Unable to load MCP server configuration for error details", e);
            return defaultMessage;
        }
    }

    // ========================================================================
    // Dynamic Tool Loading (sa.dynamic.tools.enabled)
    // ========================================================================

    /**
     * Handles a meta-tool call (update_mcp_servers) by applying transitions
     * via ToolEnvironmentManager and returning a TransitionResult with the
     * updated tool list.
     */
    private CompletableFuture<ResponseMessage> handleMetaToolCall(AgentSession session, AgentMessage agentMessage,
            ToolCallMessage metaToolCall, AgentProfile agentProfile) {
        int consecutiveCount = agentMessage.getConsecutiveMetaToolCalls();
        int maxConsecutive = parseIntProperty(PROP_MAX_CONSECUTIVE_META, DEFAULT_MAX_CONSECUTIVE_META);
        // The check runs before the increment, so with the default of 3 a call is refused once
        // three have already been counted. A refused call is recorded as FAILED, the meta-tool is
        // removed for the rest of this message, and the model is asked again with freshly computed
        // tools.
        if (consecutiveCount >= maxConsecutive) {
            metaToolCall.setOutput("Error: Maximum consecutive meta-tool calls reached (" + maxConsecutive
                    + "). Tool loading is now disabled for this response. Proceed with the tools currently available.");
            metaToolCall.setStatus(ToolCallStatus.FAILED);
            agentMessage.addChild(metaToolCall);
            agentMessage.setMetaToolExcluded(true);
            return generateAndProcessResponse(session, agentMessage, agentProfile, null);
        }
        agentMessage.incrementConsecutiveMetaToolCalls();

        try {
            ToolEnvironmentManager envManager = getOrCreateToolEnvironmentManager(session);
            CapabilityManifest manifest = session.getCapabilityManifest();
            JsonNode arguments = parseToolArguments(metaToolCall.getInput());

            HashMap<String, Integer> serverToolCounts = new HashMap<>();
            if (manifest != null) {
                // Tool counts per server come from the manifest so the handler can weigh additions
                // against getToolBudget(); with no manifest the map stays empty.
                manifest.servers().forEach((name, cap) -> serverToolCounts.put(name, cap.toolNames().size()));
            }

            // The arguments may be null when the input is blank or not valid JSON; they are passed
            // on as they are.
            TransitionResult result = META_TOOL_HANDLER.handle(arguments, envManager, manifest,
                    session.getTurnCounter(), serverToolCounts, getToolBudget());

            metaToolCall.setOutput(result.toJson());
            metaToolCall.setStatus(ToolCallStatus.SUCCESS);
            agentMessage.addChild(metaToolCall);

            AgentSetting agentSetting = getAgentSetting(agentProfile);
            // The multi-phase plan is not consulted here, unlike the equivalent check in
            // generateAnswer.
            boolean includeMetaTool = !agentMessage.isMetaToolExcluded() && !session.isAllServersLoaded();

            Map<String, List<McpSchema.Tool>> tools;
            // Both outcomes rebuild the tool map from the environment's current active schemas; a
            // failed transition differs only in the output text stored on the call.
            if (result.isSuccess()) {
                Map<String, List<McpSchema.Tool>> activeSchemas = envManager.getActiveToolSchemas(session,
                        agentSetting);
                tools = PROMPT_BUILDER.buildToolsMap(activeSchemas, includeMetaTool);
            } else {
                Map<String, List<McpSchema.Tool>> currentSchemas = envManager.getActiveToolSchemas(session,
                        agentSetting);
                tools = PROMPT_BUILDER.buildToolsMap(currentSchemas, includeMetaTool);
            }

            return generateAndProcessResponse(session, agentMessage, agentProfile, tools);

        } catch (Exception e) {
            // Any failure is recorded on the call and disables the meta-tool for this message, so
            // the model continues with the tools it has instead of retrying the load.
            logger.warn("Meta-tool handling failed", e);
            metaToolCall.setOutput("Error: " + e.getMessage());
            metaToolCall.setStatus(ToolCallStatus.FAILED);
            agentMessage.addChild(metaToolCall);
            agentMessage.setMetaToolExcluded(true);
            return generateAndProcessResponse(session, agentMessage, agentProfile, null);
        }
    }

    /**
     * Convenience method to generate a response and route it to processing.
     * Centralized to avoid duplicating the same pattern across callers.
     */
    private CompletableFuture<ResponseMessage> generateAndProcessResponse(AgentSession session,
            AgentMessage agentMessage, AgentProfile agentProfile,
            Map<String, List<McpSchema.Tool>> tools) {
        // A null tool map means generateAnswer recomputes tools and manifest; a non-null one is
        // used as given.
        CompletableFuture<ResponseMessage> answerFuture = (tools != null)
                ? generateAnswerWithTools(session, agentMessage, agentProfile, tools)
                : generateAnswer(session, agentMessage, agentProfile);
        return answerFuture.thenCompose(newResponse -> {
            if (newResponse == null) {
                return CompletableFuture.completedFuture(null);
            }
            newResponse.setMessageId(agentMessage.getMessageId());
            return processAgentResponseMessage(session, Pair.of(agentMessage, newResponse), agentProfile);
        });
    }

    /** Parses tool call arguments JSON string into a JsonNode. Returns null on error. */
    private JsonNode parseToolArguments(String input) {
        // Blank input returns null without logging; only unparsable text is logged.
        if (StringUtils.isBlank(input)) return null;
        try {
            return OBJECT_MAPPER.readTree(input);
        } catch (Exception e) {
            logger.warn("Failed to parse meta-tool arguments: {}", input, e);
            return null;
        }
    }

    /**
     * Pre-flight tool selection before generateAnswer(). Called once per question.
     *
     * <p>If the selected servers do not fit in the tool budget, creates a multi-phase execution plan
     * that sequences them across agentic loop iterations. Otherwise applies a single transition.
     */
    private void performPreFlightToolSelection(AgentSession session, String userPrompt,
            AgentProfile agentProfile) {
        if (!isDynamicToolsEnabled()) {
            return;
        }

        // Clear any multi-phase plan left from the previous question
        session.setMultiPhaseExecutionPlan(null);

        try {
            AgentSetting agentSetting = getAgentSetting(agentProfile);
            // With smart selection off, every manifest server is activated for each question and
            // the session is marked as having all servers loaded.
            if (!isSmartToolSelectionEnabled(agentSetting)) {
                activateAllServers(session, agentSetting);
                return;
            }

            CapabilityManifest manifest = CapabilityManifestBuilder.build(session, agentSetting);
            session.setCapabilityManifest(manifest);
            ToolEnvironmentManager envManager = getOrCreateToolEnvironmentManager(session);

            // Re-enable auto-select: if previous question had everything-option, downgrade to pinned-only
            // so scale management can work again for this question
            if (session.isAllServersLoaded()) {
                session.setAllServersLoaded(false);
                envManager.resetToDefaultServers();
                logger.info("Auto-select re-enabled: cleared all-servers-loaded state, reverted to default servers");
            }

            Set<String> currentActive = envManager.getActiveServers();

            boolean hasNonDefaultActive = currentActive.stream()
                    .anyMatch(s -> !envManager.getDefaultServers().contains(s));
            // Servers loaded earlier, by a previous question or the meta-tool, are kept as they
            // are; selection runs only when the active set holds nothing beyond the default
            // servers.
            if (hasNonDefaultActive) {
                logger.debug("Pre-flight skipped: non-default servers already active ({})", currentActive);
                return;
            }

            int toolBudget = getToolBudget();

            // Try Layer 1 (LLM-based) then Layer 2 (keyword heuristic) as absolute fallback
            List<String> selectedServers = PRE_FLIGHT_SELECTOR.selectServers(
                    userPrompt, manifest, currentActive, session, studioAssistService);
            if (selectedServers.isEmpty()) {
                logger.info("Layer 1 (LLM) returned empty, falling back to Layer 2 (keyword heuristic)");
                selectedServers = KEYWORD_SELECTOR.selectServers(userPrompt, manifest, currentActive);
            }

            // Safe all-load: if Layer 1 and Layer 2 returned no selection
            // and total tools of all servers fits within budget, load all
            if (selectedServers.isEmpty()) {
                logger.info("Layer 2 (keyword) returned empty, checking Layer 3 (safe all-load)");
                // Example: with the default budget of 128 and 90 tools across connected, enabled
                // servers, everything is activated; with 200 tools the question proceeds on the
                // default servers only. The meta-tool slot is not subtracted in this check.
                if (canSafelyLoadAllServers(session, agentSetting)) {
                    logger.info("Total tools within safe limit \u2014 activating all servers");
                    activateAllServers(session, agentSetting);
                    return;
                }
                logger.info("Total tools exceed safe limit, continuing with default servers only");
                return;
            }

            // Budget-aware selection
            List<String> fittedServers = fitServersToBudget(session, selectedServers,
                    envManager.getDefaultServers(), toolBudget);

            // Example: budget 128 with default servers holding 40 tools leaves 87; selected A
            // (30), B (50) and C (20) fit as A and B for a total of 80, since C would reach 100,
            // so fewer fit than were chosen and a plan over all three is tried.
            if (fittedServers.size() < selectedServers.size() && toolBudget > 0) {
                // More selected than fit — create multi-phase plan
                MultiPhaseExecutionPlan plan = createMultiPhasePlan(session, selectedServers,
                        envManager.getDefaultServers(), toolBudget);
                // When no plan is returned, execution falls through and only the fitted servers
                // are activated below.
                if (plan != null) {
                    session.setMultiPhaseExecutionPlan(plan);
                    logger.info("Multi-phase execution plan created: {} phases for {} servers",
                            plan.getTotalPhases(), plan.getTotalServerCount());

                    // Apply Phase 1 to activate only the first phase's servers
                    List<String> phase1Servers = plan.getCurrentPhaseServers();
                    int currentTurn = session.getTurnCounter();
                    TransitionResult result = envManager.applyTransition(
                            phase1Servers, List.of(), currentTurn, manifest.servers().keySet());
                    if (!result.isSuccess()) {
                        logger.warn("Multi-phase Phase 1 transition had errors: {}", result.toJson());
                    }
                    logger.info("Multi-phase Phase 1 activated: {} | active set: {}",
                            result.getAdded(), result.getActiveServers());
                    return;
                }
            }

            selectedServers = fittedServers;

            if (selectedServers.isEmpty()) {
                logger.info("No servers fit within tool budget ({}), continuing with pinned servers only",
                        toolBudget);
                return;
            }

            // Single-turn transition (no multi-phase needed)
            int currentTurn = session.getTurnCounter();
            // Activates the fitted servers in one step at the current turn; errors in the result
            // are logged but do not stop the question.
            TransitionResult result = envManager.applyTransition(
                    selectedServers, List.of(), currentTurn, manifest.servers().keySet());
            if (!result.isSuccess()) {
                logger.warn("Pre-flight transition had errors: {}", result.toJson());
            }
            logger.info("Pre-flight activated servers: {} | active set: {}",
                    result.getAdded(), result.getActiveServers());
        } catch (Exception e) {
            // Any exception leaves the active servers as they were and the question proceeds with
            // them.
            logger.warn("Pre-flight tool selection failed, continuing with pinned servers", e);
        }
    }

    /**
     * Activates all servers of a freshly built capability manifest and marks the session
     * as having all servers loaded.
     */
    private void activateAllServers(AgentSession session, AgentSetting agentSetting) {
        CapabilityManifest manifest = CapabilityManifestBuilder.build(session, agentSetting);
        session.setCapabilityManifest(manifest);
        ToolEnvironmentManager envManager = getOrCreateToolEnvironmentManager(session);

        Set<String> allServerNames = manifest.servers().keySet();
        int currentTurn = session.getTurnCounter();
        // Passing every manifest server as both the additions and the permitted set activates all
        // of them; no budget is applied on this path.
        TransitionResult result = envManager.applyTransition(
                new ArrayList<>(allServerNames), List.of(), currentTurn, allServerNames);
        if (!result.isSuccess()) {
            logger.warn("Activate-all transition had errors: {}", result.toJson());
        }
        session.setAllServersLoaded(true);
        logger.info("All servers activated: {} | total tools: {}", result.getActiveServers(),
                countTotalTools(session, agentSetting));
    }

    /** Gets or creates the ToolEnvironmentManager for this session. */
    private ToolEnvironmentManager getOrCreateToolEnvironmentManager(AgentSession session) {
        IToolEnvironmentManager existing = session.getToolEnvironmentManager();
        if (existing instanceof ToolEnvironmentManager envManager) {
            return envManager;
        }
        // If another implementation was set, warn and create a new real one
        if (existing != null) {
            logger.warn("Unexpected ToolEnvironmentManager type: {}", existing.getClass().getName());
        }
        // The default-server list is split on commas without trimming, so "a, b" yields "a" and "
        // b" with a leading space; a blank property gives no default servers.
        String defaultProperty = System.getProperty(PROP_DEFAULT_SERVERS, DEFAULT_SERVERS);
        Set<String> defaultServers = StringUtils.isBlank(defaultProperty)
                ? Set.of()
                : Set.of(defaultProperty.split(","));
        int evictionTurns = parseIntProperty(PROP_EVICTION_TURNS, DEFAULT_EVICTION_TURNS);
        // The manager is stored on the session, so its active set and usage history persist across
        // questions until the session's manager is replaced.
        ToolEnvironmentManager createdEnvManager = new ToolEnvironmentManager(defaultServers, evictionTurns, MIN_IDLE_TURNS);
        session.setToolEnvironmentManager(createdEnvManager);
        return createdEnvManager;
    }

    /** Tracks server usage for eviction when a tool call completes. */
    private void trackServerUsage(AgentSession session, ToolCallMessage toolCallMessage) {
        if (!isDynamicToolsEnabled()) return;
        IToolEnvironmentManager envManager = session.getToolEnvironmentManager();
        if (envManager == null) return;
        String serverName = toolCallMessage.getServer();
        if (StringUtils.isNotBlank(serverName)) {
            envManager.markServerUsed(serverName, session.getTurnCounter());
        }
    }

    private static boolean isDynamicToolsEnabled() {
        return Boolean.parseBoolean(System.getProperty(PROP_DYNAMIC_TOOLS_ENABLED,
                String.valueOf(DEFAULT_DYNAMIC_TOOLS_ENABLED)));
    }

    /** Smart tool selection requires both the global property and the per-user agent setting. */
    private boolean isSmartToolSelectionEnabled(AgentSetting agentSetting) {
        if (!isDynamicToolsEnabled()) return false;
        return agentSetting.isSmartToolSelection();
    }

    /** Counts total tools across all active connected servers (excluding disabled). */
    private int countTotalTools(AgentSession session, AgentSetting agentSetting) {
        // Counts the tools of every connected, enabled client without removing excluded tools or
        // reserving the meta-tool slot.
        List<String> disabledServers = agentSetting.getDisabledServers();
        return session.getMcpClients().stream()
                .filter(client -> client.getStatus() == McpServerConnectionStatus.CONNECTED)
                .filter(client -> !disabledServers.contains(client.getServer()))
                .mapToInt(client -> client.getAvailableTools().size())
                .sum();
    }

    /** Checks if total tools of all servers fit within the tool budget. */
    private boolean canSafelyLoadAllServers(AgentSession session, AgentSetting agentSetting) {
        int toolBudget = getToolBudget();
        if (toolBudget <= 0) return true; // No budget limit = can always load all
        int totalTools = countTotalTools(session, agentSetting);
        if (totalTools <= toolBudget) {
            return true;
        }
        return false;
    }

    /**
     * Returns the tool budget. Configurable via {@code sa.dynamic.tools.budget}.
     * The total tool count = meta-tool (1) + active server tools.
     * A non-positive value means no limit.
     */
    private static int getToolBudget() {
        return parseIntProperty(PROP_TOOL_BUDGET, DEFAULT_TOOL_BUDGET);
    }

    // ========================================================================
    // Budget-Aware Server Selection
    // ========================================================================
    /**
     * Fits selected servers into the available budget by accumulating tool counts.
     * Servers are added in order while they fit in the budget. Meta-tool remains
     * available for on-demand activation of any server.
     */
    private List<String> fitServersToBudget(AgentSession session, List<String> selectedServers,
            Set<String> defaultServers, int toolBudget) {
        if (toolBudget <= 0) {
            return selectedServers;
        }

        int availableBudget = computeAvailableBudget(session, defaultServers, toolBudget);
        if (availableBudget <= 0) {
            logger.warn("Default servers consume all available budget, leaving no room for selection (limit: {})", toolBudget);
            return List.of();
        }

        List<String> result = new ArrayList<>();
        int runningTotal = 0;

        // Greedy in selection order: a server that does not fit is skipped, but later smaller ones
        // may still fit. Example: with 87 available, A (50), B (50) and C (20) give A and then C,
        // for a total of 70.
        for (String server : selectedServers) {
            if (defaultServers.contains(server)) {
                result.add(server);
                continue; // Default servers already counted in availableBudget
            }

            // Count tools for this specific server from MCP client definitions
            int serverToolCount = session.getMcpClients().stream()
                    .filter(c -> c.getServer().equals(server) && c.getStatus() == McpServerConnectionStatus.CONNECTED)
                    .mapToInt(c -> c.getAvailableTools().size())
                    .sum();

            // A server with no CONNECTED client counts as zero tools, so it always fits.
            if (runningTotal + serverToolCount <= availableBudget) {
                result.add(server);
                runningTotal += serverToolCount;
            } else {
                logger.info("Budget-aware selection: excluded '{}' ({} tools) \u2014 would exceed budget ({}/{} used). Meta-tool remains available for on-demand activation.",
                        server, serverToolCount, runningTotal, availableBudget);
            }
        }

        return result;
    }

    // ========================================================================
    // Multi-Phase Execution
    // ========================================================================

    /** Creates a multi-phase execution plan with available budget. */
    private MultiPhaseExecutionPlan createMultiPhasePlan(AgentSession session,
            List<String> allSelectedServers, Set<String> defaultServers, int toolBudget) {
        // Default servers are left out of the phases and passed separately, and each remaining
        // server's connected tool count is passed in the same order; no plan is made when nothing
        // of the budget remains.
        int availableBudget = computeAvailableBudget(session, defaultServers, toolBudget);
        if (availableBudget <= 0) return null;

        List<String> nonDefaultServers = allSelectedServers.stream()
                .filter(s -> !defaultServers.contains(s))
                .toList();

        // Pre-count tools per server so MultiPhaseExecutionPlan can pack phases
        List<Integer> toolCounts = nonDefaultServers.stream()
                .map(server -> session.getMcpClients().stream()
                        .filter(c -> c.getServer().equals(server) && c.getStatus() == McpServerConnectionStatus.CONNECTED)
                        .mapToInt(c -> c.getAvailableTools().size())
                        .sum())
                .toList();

        return MultiPhaseExecutionPlan.createIfNeeded(nonDefaultServers, toolCounts,
                availableBudget, defaultServers);
    }

    /**
     * Executes a phase transition — activates next phase's servers,
     * creates transition marker tool call, and regenerates response.
     * When no phase remains, the agent message is marked as finished.
     */
    private CompletableFuture<ResponseMessage> executePhaseTransition(AgentSession session,
            AgentMessage agentMessage, AgentProfile agentProfile,
            MultiPhaseExecutionPlan plan, String phaseSummary) {

        // Captured before advancing so these servers can be removed while the next phase's servers
        // are added.
        List<String> previousPhaseServers = plan.getCurrentPhaseServers();
        boolean hasNext = plan.advanceToNextPhase(phaseSummary);
        if (!hasNext) {
            // No more phases — clean up plan and finish
            session.setMultiPhaseExecutionPlan(null);
            agentMessage.setStatus(AgentMessageStatus.FINISHED);
            onAgentMessageUpdated(session.getConversation().getConversationId(), agentMessage);
            return CompletableFuture.completedFuture(null);
        }

        List<String> nextPhaseServers = plan.getCurrentPhaseServers();

        logger.info("Multi-phase advancing to Phase {} of {}: removing {} \u2192 adding {}",
                plan.getCurrentPhaseIndex() + 1, plan.getTotalPhases(),
                previousPhaseServers, nextPhaseServers);

        try {
            ToolEnvironmentManager envManager = getOrCreateToolEnvironmentManager(session);
            CapabilityManifest manifest = session.getCapabilityManifest();
            // Rebuilt when missing, because applyTransition needs the manifest's server names.
            if (manifest == null) {
                AgentSetting agentSetting = getAgentSetting(agentProfile);
                manifest = CapabilityManifestBuilder.build(session, agentSetting);
                session.setCapabilityManifest(manifest);
            }

            // Apply the transition: activate next phase servers, remove previous phase servers
            int currentTurn = session.getTurnCounter();
            TransitionResult result = envManager.applyTransition(
                    nextPhaseServers, previousPhaseServers, currentTurn, manifest.servers().keySet());
            if (!result.isSuccess()) {
                logger.warn("Multi-phase transition had errors: {}", result.toJson());
            }

            // Create a transition marker tool call that stays in the message history
            ToolCallMessage transitionMarker = new ToolCallMessage();
            // The marker is a synthetic successful meta-tool call whose input mirrors the add and
            // remove lists and whose output carries the plan's transition prompt, so the message
            // history records the switch. Example: moving from [A] to [B] gives the input {"add":
            // ["B"], "remove": ["A"]}.
            transitionMarker.setTool(MetaToolHandler.META_TOOL_SCHEMA);
            transitionMarker.setInput("{\"add\": " + toJsonArray(nextPhaseServers)
                    + ", \"remove\": " + toJsonArray(previousPhaseServers) + "}");
            transitionMarker.setOutput(plan.buildPhaseTransitionPrompt());
            transitionMarker.setStatus(ToolCallStatus.SUCCESS);
            // A fresh random call id keeps each marker distinct from other calls in the message.
            transitionMarker.setCallId(UUID.randomUUID().toString());
            agentMessage.addChild(transitionMarker);

            // Load the currently active servers' tools
            AgentSetting agentSetting = getAgentSetting(agentProfile);
            Map<String, List<McpSchema.Tool>> activeSchemas = envManager.getActiveToolSchemas(session, agentSetting);
            Map<String, List<McpSchema.Tool>> tools = PROMPT_BUILDER.buildToolsMap(activeSchemas, false); // excludeMetaTool during multi-phase

            logger.info("Multi-phase Phase {} tools loaded: {} tools from servers {}",
                    plan.getCurrentPhaseIndex() + 1,
                    tools.values().stream().mapToInt(List::size).sum(),
                    nextPhaseServers);

            return generateAndProcessResponse(session, agentMessage, agentProfile, tools);
        } catch (Exception e) {
            // A failed transition ends the plan and finishes the message instead of failing the
            // returned future.
            logger.warn("Multi-phase transition failed, ending execution", e);
            session.setMultiPhaseExecutionPlan(null);
            agentMessage.setStatus(AgentMessageStatus.FINISHED);
            onAgentMessageUpdated(session.getConversation().getConversationId(), agentMessage);
            return CompletableFuture.completedFuture(null);
        }
    }

    /** Converts a list of strings to a JSON array string for transition marker. */
    private static String toJsonArray(List<String> items) {
        // A null list is written as []; a serialisation failure also yields [].
        try {
            return OBJECT_MAPPER.writeValueAsString(items != null ? items : List.of());
        } catch (JsonProcessingException e) {
            return "[]";
        }
    }

    /**
     * Computes available budget for non-default server selection.
     * Meta-tool reserves 1 slot; default servers consume the rest.
     */
    private int computeAvailableBudget(AgentSession session, Set<String> defaultServers, int toolBudget) {
        // No limit maps to Integer.MAX_VALUE; otherwise the result is zero or negative when
        // default servers use everything. Example: budget 128 with 40 default tools leaves 128 - 1
        // - 40 = 87.
        if (toolBudget <= 0) return Integer.MAX_VALUE;
        int defaultToolCount = session.getMcpClients().stream()
                .filter(c -> c.getStatus() == McpServerConnectionStatus.CONNECTED)
                .filter(c -> defaultServers.contains(c.getServer()))
                .mapToInt(c -> c.getAvailableTools().size())
                .sum();
        return toolBudget - META_TOOL_SLOT - defaultToolCount;
    }

    /**
     * Falls back to the default only for non-numeric text; numeric values such as 0 or -1 are
     * returned as they are, which the budget code treats as no limit.
     */
    private static int parseIntProperty(String key, int defaultValue) {
        try {
            return Integer.parseInt(System.getProperty(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            logger.warn("Invalid integer value for system property '{}', using default: {}", key, defaultValue);
            return defaultValue;
        }
    }
}
