/*
 * Runs agent mode end to end against the test LLM server and one shared McpToolServer. The
 * BeforeAll step starts the platform, gives the built-in studio MCP server a free loopback port
 * and fetches the IAgentManager. Each test builds an AgentSession with session(), which saves a
 * working OpenAI-style config and connects the listed servers. It then drives turns through ask(),
 * which sends a question and feeds the model's reply into processAgentResponseMessage. Per-profile
 * settings go through configure(), and each test uses its own profile name, so approvals and tool
 * selections saved by one test do not carry into another.
 */
package com.evvania.katalon.ai.services;

import static org.junit.jupiter.api.Assertions.*;

import com.evvania.katalon.ai.core.model.ToolCallApproval;
import com.evvania.katalon.ai.core.model.ToolCallStatus;
import com.evvania.katalon.ai.core.model.agent.AgentMessage;
import com.evvania.katalon.ai.core.model.agent.AgentMessageStatus;
import com.evvania.katalon.ai.core.model.agent.AgentSession;
import com.evvania.katalon.ai.core.model.agent.AgentSetting;
import com.evvania.katalon.ai.core.model.agent.MaxedToolCallStatus;
import com.evvania.katalon.ai.core.model.agent.McpClient;
import com.evvania.katalon.ai.core.model.agent.McpServerConnectionStatus;
import com.evvania.katalon.ai.core.model.agent.ToolCallMessage;
import com.evvania.katalon.ai.core.model.agent.config.McpHttpServerDefinition;
import com.evvania.katalon.ai.core.model.agent.config.McpServerDefinition;
import com.evvania.katalon.ai.core.model.agent.config.McpServerSetting;
import com.evvania.katalon.ai.core.model.chat.AgentProfile;
import com.evvania.katalon.ai.core.model.chat.ChatQuestionMessage;
import com.evvania.katalon.ai.core.model.chat.ResponseMessage;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatPair;
import com.evvania.katalon.ai.core.model.config.McpServerConfiguration;
import com.evvania.katalon.ai.core.model.config.OpenAIConfig;
import com.evvania.katalon.ai.core.preferences.IMcpServerPreferences;
import com.evvania.katalon.ai.core.services.IAgentManager;
import com.evvania.katalon.ai.core.services.IAgentSettingsStore;
import com.evvania.katalon.ai.core.services.IStudioAssistService;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.util.collections.Pair;

import com.evvania.katalon.ai.core.model.agent.AuthorizationStatus;
import com.evvania.katalon.ai.core.model.agent.config.McpSseServerDefinition;
import com.evvania.katalon.ai.core.model.agent.event.McpClientUpdatedEvent;
import com.evvania.katalon.ai.mcp.server.McpServerManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.katalon.network.oauth.core.model.AuthorizationRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.service.event.EventHandler;

import stubs.mcp.McpToolServer;

/**
 * Agent mode's jobs through the IAgentManager the bootstrap registers, against the LLM and MCP stand-ins.
 */
class AgentManagerTest {

    /**
     * Filled by AiFixture.start; every service the tests call is read from it.
     */
    private static IEclipseContext context;

    private static IAgentManager agent;

    /**
     * Started only while still null, so a second start call keeps the same server and its recorded
     * calls and tokens.
     */
    private static McpToolServer mcp;

    /**
     * The fixture must start first because the preferences and the manager are both read from the
     * context it returns.
     */
    @BeforeAll
    static void start() throws Exception {
        context = AiFixture.start();
        McpServerConfiguration studioServer = new McpServerConfiguration();
        // Port 0 with the loopback address lets the OS pick a free port; the socket is closed
        // before the port is saved so the studio server can bind it later.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            studioServer.setPort(free.getLocalPort());
        }
        // Saved before the manager is fetched, so the built-in server definition sees this port.
        context.get(IMcpServerPreferences.class).saveConfig(studioServer);
        agent = context.get(IAgentManager.class);
        if (mcp == null) {
            mcp = McpToolServer.start(0);
        }
    }

    /**
     * Saves a valid config first, so a test that broke the key earlier does not affect the new
     * session. With no servers passed it just returns an empty session. It waits for CONNECTED or
     * ERROR but does not fail on ERROR, so callers that need a connection must check the status
     * themselves.
     */
    private static AgentSession session(AgentProfile profile, McpServerDefinition... servers) throws Exception {
        ((StudioAssistService) context.get(IStudioAssistService.class)).saveConfig(AiFixture.openAiConfig());
        AgentSession session = new AgentSession();
        for (McpServerDefinition server : servers) {
            agent.addServer(session, server, profile);
            // The client is looked up again on each poll, because addServer registers it under the
            // server's name before the connection finishes.
            await(() -> session.getMcpClient(server.getName()).getStatus() == McpServerConnectionStatus.CONNECTED
                    || session.getMcpClient(server.getName()).getStatus() == McpServerConnectionStatus.ERROR);
        }
        return session;
    }

    /**
     * Each call builds a fresh definition named "calc" for the /mcp endpoint of the shared tool
     * server.
     */
    private static McpHttpServerDefinition calc() {
        return new McpHttpServerDefinition("calc", mcp.getBaseUrl() + "/mcp", null);
    }

    /** Sends the question and hands the model's answer to the loop, as the chat does; the turn as it stands. */
    private static AgentMessage ask(AgentSession session, String question, AgentProfile profile) throws Exception {
        // The pair's left side is the live AgentMessage for this turn; its right side is the raw
        // model reply that the next step consumes.
        Pair<AgentMessage, ResponseMessage> turn = agent.sendMessage(session, new ChatQuestionMessage(question),
                profile).get(30, TimeUnit.SECONDS);
        // Waiting on this future makes sure tool calls have been parsed and given a status. The
        // turn itself may still be open, for example when a call is REVIEWING and waits for
        // approval.
        agent.processAgentResponseMessage(session, turn, profile).get(30, TimeUnit.SECONDS);
        System.out.println("Q: " + question + "\n   -> " + describe(turn.getLeft()));
        // Returns the same object that later approve, deny, stop or acknowledge calls change, so
        // callers poll it rather than a copy.
        return turn.getLeft();
    }

    /**
     * Builds one line for logs: the status, then for each tool call " | server.name" followed
     * directly by its input, a space, its status and " = output" when there is output. It ends
     * with the max-tool-calls status and the answer text when those are set, for example "FINISHED
     * | calc.add_numbers… SUCCESS = 2 + 40.5 = 42.5 | answer: …".
     */
    static String describe(AgentMessage message) {
        StringBuilder text = new StringBuilder(message.getStatus().name());
        for (ToolCallMessage call : message.getToolCalls()) {
            text.append(" | ").append(call.getServer()).append('.').append(call.getName()).append(call.getInput())
                    .append(' ').append(call.getStatus()).append(call.getOutput() != null ? " = " + call.getOutput() : "");
        }
        if (message.getMaxedToolCallStatus() != null) {
            text.append(" | max tool calls: ").append(message.getMaxedToolCallStatus());
        }
        return text.append(message.getFinalAnswer() != null ? " | answer: " + message.getFinalAnswer().getFinalAnswer() : "")
                .toString();
    }

    /**
     * Polls up to 300 times at 50 ms, about 15 seconds, then checks once more. A condition that
     * turns true just at the end still passes; otherwise the test fails with "timed out".
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    /**
     * The question names the tool and its JSON arguments, and the assertions expect the model to
     * request exactly that call. With this profile's settings untouched, the call stops at
     * REVIEWING and the turn stays open.
     */
    @Test
    void toolCallWaitsForApprovalRunsOnTheMcpServerAndItsOutputGoesBackToTheModel() throws Exception {
        AgentProfile profile = new AgentProfile("approve-once");
        AgentSession session = session(profile, calc());
        McpClient client = session.getMcpClient("calc");
        // The tools are listed in the order the server reports them.
        assertEquals(List.of("add_numbers", "count_words"), client.getAvailableTools().stream().map(t -> t.name()).toList());

        AgentMessage turn = ask(session, "Please use add_numbers with {\"a\": 2, \"b\": 40.5}", profile);
        ToolCallMessage call = turn.getToolCalls().get(0);
        assertEquals(ToolCallStatus.REVIEWING, call.getStatus());
        assertFalse(turn.isFinished());

        // Approval runs the call in the background, so the test waits for the turn to finish
        // before reading the output.
        agent.approveToolCall(session, turn, ToolCallApproval.ALLOW_ONCE, profile);
        await(turn::isFinished);
        System.out.println("approved once -> " + describe(turn));
        assertEquals(ToolCallStatus.SUCCESS, call.getStatus());
        assertEquals("2 + 40.5 = 42.5", call.getOutput());
        assertEquals(AgentMessageStatus.FINISHED, turn.getStatus());
        // The model sees tools as server__tool with a double underscore, which is why the answer
        // names calc__add_numbers.
        assertEquals("The tool calc__add_numbers returned: 2 + 40.5 = 42.5", turn.getFinalAnswer().getFinalAnswer());
        // The tool server records each call as the tool name plus its arguments as a map, so this
        // proves the call really reached the MCP server.
        assertTrue(mcp.getCalls().contains("add_numbers {a=2, b=40.5}"));
    }

    /**
     * Does a load-change-save round trip of the profile's AgentSetting, so fields the change does
     * not touch keep their stored values. The location is null when no project is open.
     */
    private static void configure(AgentProfile profile, Consumer<AgentSetting> change) {
        ProjectEntity project = ProjectController.getInstance().getCurrentProject();
        String location = project != null ? project.getLocation() : null;
        IAgentSettingsStore store = context.get(IAgentSettingsStore.class);
        AgentSetting setting = store.loadAgentSetting(location, profile);
        change.accept(setting);
        store.saveAgentSetting(location, profile, setting);
    }

    /**
     * Waits for the turn to finish, logs it and returns the final answer text.
     */
    private static String answer(AgentMessage turn) throws InterruptedException {
        await(turn::isFinished);
        System.out.println("   => " + describe(turn));
        return turn.getFinalAnswer().getFinalAnswer();
    }

    /**
     * Walks the approval levels in order: once per conversation, cleared with the conversation,
     * denied, always, reset, and auto-approval. Each later step relies on the state the earlier
     * steps left behind.
     */
    @Test
    void approvalRules() throws Exception {
        AgentProfile profile = new AgentProfile("approvals");
        AgentSession session = session(profile, calc());
        AgentMessage turn = ask(session, "count_words {\"text\": \"to be or not\"}", profile);
        agent.approveToolCall(session, turn, ToolCallApproval.ALLOW_IN_CONVERSATION, profile);
        // "to be or not" has 4 words and 2+1+2+1+2+1+3 = 12 characters.
        assertEquals("The tool calc__count_words returned: 4 words, 12 characters", answer(turn));
        // ALLOW_IN_CONVERSATION stores the tool under its server name on the conversation, so the
        // next count_words call runs without review.
        assertEquals(List.of("count_words"), session.getConversation().getApprovedTools().get("calc"));

        turn = ask(session, "count_words {\"text\": \"again\"}", profile);
        assertEquals("The tool calc__count_words returned: 1 words, 5 characters", answer(turn));

        // Clearing the conversation drops those conversation-level approvals, so the same tool is
        // REVIEWING again.
        agent.clearConversation(session);
        turn = ask(session, "count_words {\"text\": \"new chat\"}", profile);
        assertEquals(ToolCallStatus.REVIEWING, turn.getToolCalls().get(0).getStatus());
        agent.denyToolCall(session, turn, profile);
        // A denied call still finishes the turn. The denial text becomes the tool output that the
        // model reports, and the call ends CANCELLED.
        assertEquals("The tool calc__count_words returned: The user has chosen to deny the tool call", answer(turn));
        assertEquals(ToolCallStatus.CANCELLED, turn.getToolCalls().get(0).getStatus());

        turn = ask(session, "add_numbers {\"a\": 1, \"b\": 1}", profile);
        // ALLOW_ALWAYS is saved to the profile setting, so a brand-new session with the same
        // profile runs add_numbers with no review.
        agent.approveToolCall(session, turn, ToolCallApproval.ALLOW_ALWAYS, profile);
        answer(turn);
        AgentSession next = session(profile, calc());
        assertEquals("The tool calc__add_numbers returned: 1 + 2 = 3", answer(ask(next, "add_numbers {\"a\": 1, \"b\": 2}", profile)));

        McpServerSetting reset = new McpServerSetting("calc");
        // Resetting with a setting named "calc" empties that server's saved approvals, and the
        // next call goes back to REVIEWING. That turn is left unfinished.
        agent.resetApprovedTools(List.of(reset), profile);
        assertEquals(List.of(), agent.getAgentSetting(profile).getMcpServerSettings().get(0).getApprovedTools());
        assertEquals(ToolCallStatus.REVIEWING, ask(next, "add_numbers {\"a\": 1, \"b\": 3}", profile)
                .getToolCalls().get(0).getStatus());

        // Auto-approval skips review even with no saved approvals: 1 + 4 = 5.
        configure(profile, setting -> setting.setAutoToolApproval(true));
        assertEquals("The tool calc__add_numbers returned: 1 + 4 = 5", answer(ask(next, "add_numbers {\"a\": 1, \"b\": 4}", profile)));
    }

    /**
     * With a limit of one tool call and auto-approval, the first call runs and the second waits at
     * REQUESTED while the turn's max-calls status is REVIEWING.
     */
    @Test
    void maxToolCallsAcknowledgedOrRejected() throws Exception {
        AgentProfile profile = new AgentProfile("max-calls");
        configure(profile, setting -> {
            setting.setAutoToolApproval(true);
            setting.setMaxToolCalls(1);
        });
        AgentSession session = session(profile, calc());
        String question = "add_numbers {\"a\": 5, \"b\": 6} then count_words {\"text\": \"one two three\"}";
        AgentMessage turn = ask(session, question, profile);
        assertEquals(MaxedToolCallStatus.REVIEWING, turn.getMaxedToolCallStatus());
        assertEquals(List.of(ToolCallStatus.SUCCESS, ToolCallStatus.REQUESTED),
                turn.getToolCalls().stream().map(ToolCallMessage::getStatus).toList());
        // Acknowledging lets the held call run. The final answer joins both tool results with a
        // newline: 5 + 6 = 11, and "one two three" gives 3 words and 13 characters.
        agent.acknowledgeMaxedToolCall(session, turn, profile);
        assertEquals("The tool calc__add_numbers returned: 5 + 6 = 11\nThe tool calc__count_words returned: 3 words, 13 characters",
                answer(turn));

        turn = ask(session, question, profile);
        // Rejecting marks the turn REJECTED and puts the stop text into the held call's output.
        // The test expects the turn to still be unfinished right after the reject call.
        agent.rejectMaxedToolCall(session, turn, profile);
        System.out.println("rejected -> " + describe(turn));
        assertEquals(MaxedToolCallStatus.REJECTED, turn.getMaxedToolCallStatus());
        assertTrue(turn.getToolCalls().get(1).getOutput().startsWith("The user has chosen to stop the tool call"));
        assertFalse(turn.isFinished());
    }

    /**
     * Checks three paths: a rejected key yields a FAILED turn instead of an exception, a retry
     * reuses the failed chat slot, and a stop during a slow reply cancels the turn.
     */
    @Test
    void stopAndRetry() throws Exception {
        AgentProfile profile = new AgentProfile("stop-retry");
        AgentSession session = session(profile, calc());
        OpenAIConfig wrongKey = AiFixture.openAiConfig();
        // With the key blanked and saved, the next send completes normally with a FAILED turn that
        // carries the credentials message as its answer.
        wrongKey.setSecretKey("");
        ((StudioAssistService) context.get(IStudioAssistService.class)).saveConfig(wrongKey);
        ChatQuestionMessage question = new ChatQuestionMessage("What can you do?");
        Pair<AgentMessage, ResponseMessage> failed = agent.sendMessage(session, question, profile).get(30, TimeUnit.SECONDS);
        System.out.println("Q: " + question.getContent() + " (no API key)\n   -> " + describe(failed.getLeft()));
        assertEquals(AgentMessageStatus.FAILED, failed.getLeft().getStatus());
        assertEquals("The AI service refused the credentials. Check the API key in the Studio Assist preferences.",
                failed.getLeft().getFinalAnswer().getFinalAnswer());

        ((StudioAssistService) context.get(IStudioAssistService.class)).saveConfig(AiFixture.openAiConfig());
        // The retry reuses the same question object once the valid config is saved again, and its
        // reply must still be run through processAgentResponseMessage.
        Pair<AgentMessage, ResponseMessage> retried = agent.retryMessage(session, question, profile).get(30, TimeUnit.SECONDS);
        agent.processAgentResponseMessage(session, retried, profile).get(30, TimeUnit.SECONDS);
        assertTrue(answer(retried.getLeft()).startsWith("You asked: \"What can you do?\""));
        // The first chat item now holds the retried message, so retrying replaced the failed
        // response rather than adding a pair. That is why the next question makes the item count
        // 2.
        assertSame(retried.getLeft(), ((StudioAssistChatPair) session.getConversation().getValidChatItems().get(0)).getResponse());

        // Latency of 3000 ms keeps the request in flight long enough to stop it. The finally block
        // puts it back to 0 so later tests are not slowed.
        AiFixture.llm.setLatencyMillis(3000);
        try {
            var pending = agent.sendMessage(session, new ChatQuestionMessage("A slow question"), profile);
            // The second pair appears as soon as the question is sent, before the model replies.
            // Its response is the AgentMessage that stopGeneration needs.
            await(() -> session.getConversation().getValidChatItems().size() == 2);
            Thread.sleep(500);
            AgentMessage turn = (AgentMessage) ((StudioAssistChatPair) session.getConversation().getValidChatItems().get(1)).getResponse();
            agent.stopGeneration(session, turn);
            // The pending reply is still handed to processAgentResponseMessage; the turn must stay
            // CANCELLED with no final answer.
            agent.processAgentResponseMessage(session, pending.get(30, TimeUnit.SECONDS), profile).get(30, TimeUnit.SECONDS);
            System.out.println("stopped -> " + describe(turn));
            assertEquals(AgentMessageStatus.CANCELLED, turn.getStatus());
            assertNull(turn.getFinalAnswer());
        } finally {
            AiFixture.llm.setLatencyMillis(0);
        }
    }

    /**
     * Lists the tools the manager would offer for this session and profile as "server.tool", in
     * the order it returns them.
     */
    private static List<String> available(AgentSession session, AgentProfile profile) {
        return agent.getAvailableTools(session, profile).stream().map(tool -> tool.getServer() + "." + tool.getName())
                .toList();
    }

    @Test
    void addRemoveEnableDisableServersAndSelectTools() throws Exception {
        AgentProfile profile = new AgentProfile("servers");
        configure(profile, setting -> setting.setAutoToolApproval(true));
        // Both servers point at the same tool server over HTTP and SSE, so each exposes the same
        // two tools, giving four entries.
        AgentSession session = session(profile, calc(),
                new McpSseServerDefinition("calc-sse", mcp.getBaseUrl() + "/sse", null));
        assertEquals(List.of("calc.add_numbers", "calc.count_words", "calc-sse.add_numbers", "calc-sse.count_words"),
                available(session, profile));

        // Disabling disconnects the client and records the name in the profile's disabled list.
        // count_words then runs only on calc-sse: "over SSE!" has 2 words and 9 characters.
        agent.disableServer(session, "calc", profile);
        assertEquals(McpServerConnectionStatus.DISCONNECTED, session.getMcpClient("calc").getStatus());
        assertEquals(List.of("calc"), agent.getAgentSetting(profile).getDisabledServers());
        assertEquals("The tool calc-sse__count_words returned: 2 words, 9 characters",
                answer(ask(session, "count_words {\"text\": \"over SSE!\"}", profile)));

        // A deselected tool disappears from the available list and from the tools array of the
        // next model request. A question naming it therefore gets only a plain "You asked:" reply.
        agent.deselectTool("calc-sse", "count_words", profile);
        assertEquals(List.of("calc-sse.add_numbers"), available(session, profile));
        assertTrue(answer(ask(session, "count_words {\"text\": \"x\"}", profile)).startsWith("You asked:"));
        JsonNode offered = AiFixture.llm.getRequests().get(AiFixture.llm.getRequests().size() - 1).path("tools");
        assertEquals(1, offered.size());
        assertEquals("calc-sse__add_numbers", offered.get(0).path("function").path("name").asText());
        agent.selectTool("calc-sse", "count_words", profile);
        // With calc disabled and every calc-sse tool deselected, nothing is left to offer.
        // selectAllTools restores calc-sse's tools for the steps below.
        agent.deselectAllTools(session.getMcpClient("calc-sse"), profile);
        assertEquals(List.of(), available(session, profile));
        agent.selectAllTools(session.getMcpClient("calc-sse"), profile);

        // Enabling reconnects in the background, so the test waits for CONNECTED before counting
        // all four tools again.
        agent.enableServer(session, "calc", profile);
        await(() -> session.getMcpClient("calc").getStatus() == McpServerConnectionStatus.CONNECTED);
        assertEquals(4, available(session, profile).size());
        agent.removeServer(session, "calc-sse", profile);
        assertNull(session.getMcpClient("calc-sse"));
        // Built-in servers are filtered out so that only user-added servers are compared.
        assertEquals(List.of("calc"), agent.getMcpSetting(profile).getServers().stream()
                .filter(server -> !server.isBuiltin()).map(McpServerDefinition::getName).toList());

        // a server entry written by hand with a wrong URL
        File file = new File(AgentSettingsStore.getFolder(null, profile), "mcp.json");
        // The profile's mcp.json is edited on disk and then read back through getMcpSetting, which
        // shows the setting is loaded from the file on each call.
        ObjectNode json = (ObjectNode) new ObjectMapper().readTree(file);
        json.withArray("servers").addObject().put("name", "broken").put("type", "http").put("url", "ftp://files");
        Files.writeString(file.toPath(), json.toString());
        McpServerDefinition broken = agent.getMcpSetting(profile).getServers().stream()
                .filter(server -> server.getName().equals("broken")).findFirst().orElseThrow();
        ((AgentManager) agent).connectServer(session, broken, profile).get(10, TimeUnit.SECONDS);
        McpClient client = session.getMcpClient("broken");
        System.out.println("broken -> " + client.getStatus() + ": " + client.getConnectionError().getMessage());
        assertEquals(McpServerConnectionStatus.ERROR, client.getStatus());
        assertEquals("MCP server broken needs an http(s) URL, not ftp://files", client.getConnectionError().getMessage());
    }

    /**
     * The flow is: discover that "secure" needs OAuth, build a PKCE request, follow it with an
     * HTTP client that handles redirects, let the studio server's callback event finish the
     * authorization, then refresh after the token expires.
     */
    @Test
    void authorizesAGuardedServerThroughRegistrationPkceAndTheCallback() throws Exception {
        AgentProfile profile = new AgentProfile("oauth");
        configure(profile, setting -> setting.setAutoToolApproval(true));
        AgentSession session = session(profile);
        // A session made with no servers starts empty, so the built-in katalon-studio client is
        // connected here by refreshing a new McpClient with that name.
        agent.refreshClient(session, new McpClient("katalon-studio"), profile).get(30, TimeUnit.SECONDS);
        await(() -> session.getMcpClient("katalon-studio").getStatus() == McpServerConnectionStatus.CONNECTED);
        McpServerManager studioServer = context.get(McpServerManager.class);
        // The pattern match skips any event whose data is not an OAuthCallback. The state and code
        // are passed to authorizeServer for this session and profile.
        EventHandler callback = event -> {
            if (event.getProperty(IEventBroker.DATA) instanceof McpServerManager.OAuthCallback data) {
                agent.authorizeServer(session, data.state(), data.code(), profile);
            }
        };
        // The handler is subscribed only for this test and removed in finally, so later tests do
        // not trigger authorizations.
        context.get(IEventBroker.class).subscribe(McpServerManager.OAUTH_CALLBACK_TOPIC, callback);
        try {
            agent.addServer(session, new McpHttpServerDefinition("secure", mcp.getBaseUrl() + "/secure/mcp", null),
                    profile);
            McpClient secure = session.getMcpClient("secure");
            // The client turns UNAUTHORIZED once its authorization has found the server metadata,
            // before any token exists.
            await(() -> secure.getAuthorization() != null && secure.getAuthorization().getServer() != null);
            assertEquals(McpServerConnectionStatus.UNAUTHORIZED, secure.getStatus());
            assertEquals(AuthorizationStatus.UNAUTHORIZED, secure.getAuthorization().getStatus());

            AuthorizationRequest request = agent.requestServerAuthorization(session, "secure", profile.getName());
            System.out.println("browser: " + request.getUri());
            // The authorization URI must ask for S256 PKCE.
            assertTrue(request.getUri().toString().contains("code_challenge_method=S256"));
            // Redirects are followed until the browser-like request lands on the studio server's
            // callback URL, which posts the callback event.
            HttpResponse<String> page = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                    .send(HttpRequest.newBuilder(request.getUri()).build(), HttpResponse.BodyHandlers.ofString());
            System.out.println("callback page " + page.uri() + ": " + page.body());
            assertTrue(page.uri().toString().startsWith(studioServer.getOAuthCallbackUrl()));
            await(() -> secure.getStatus() == McpServerConnectionStatus.CONNECTED);
            assertEquals(AuthorizationStatus.AUTHORIZED, secure.getAuthorization().getStatus());
            assertEquals("The tool secure__add_numbers returned: 20 + 22 = 42",
                    answer(ask(session, "add_numbers {\"a\": 20, \"b\": 22}", profile)));

            String token = secure.getAuthorization().getTokens().getAccessToken().getValue();
            // After the tool server expires its access tokens, refreshing must end CONNECTED with
            // a different access token.
            mcp.expireAccessTokens();
            agent.refreshClient(session, secure, profile).get(30, TimeUnit.SECONDS);
            assertEquals(McpServerConnectionStatus.CONNECTED, secure.getStatus());
            assertNotEquals(token, secure.getAuthorization().getTokens().getAccessToken().getValue());
        } finally {
            context.get(IEventBroker.class).unsubscribe(callback);
        }
    }

    /**
     * For each metadata variant, a local server answers the authorization-server well-known path
     * and returns 401 everywhere else. Only the complete metadata may lead to UNAUTHORIZED; the
     * others must end UNSUPPORTED.
     */
    @Test
    void oauthMetadataChecks() throws Exception {
        AgentProfile profile = new AgentProfile("metadata");
        AgentSession session = session(profile);
        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put("complete", "{}");
        metadata.put("plain-pkce", "{\"code_challenge_methods_supported\":[\"plain\"]}");
        metadata.put("no-refresh", "{\"grant_types_supported\":[\"authorization_code\"]}");
        metadata.put("secret-client", "{\"token_endpoint_auth_methods_supported\":[\"client_secret_basic\"]}");
        metadata.put("missing", null);
        Map<String, AuthorizationStatus> statuses = new LinkedHashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        for (Map.Entry<String, String> variant : metadata.entrySet()) {
            // Port 0 picks a free port for each variant, and the server is stopped in finally
            // before the next one starts.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            ObjectNode json = mapper.createObjectNode().put("issuer", base).put("authorization_endpoint", base + "/authorize")
                    .put("token_endpoint", base + "/token");
            json.putArray("grant_types_supported").add("authorization_code").add("refresh_token");
            json.putArray("response_types_supported").add("code");
            json.putArray("token_endpoint_auth_methods_supported").add("none");
            json.putArray("code_challenge_methods_supported").add("S256");
            // setAll replaces top-level fields of the complete metadata, so "plain-pkce" swaps the
            // S256 list for ["plain"]. "missing" serves no body, which yields 404 on the
            // well-known path.
            byte[] body = variant.getValue() == null ? new byte[0]
                    : json.setAll((ObjectNode) mapper.readTree(variant.getValue())).toString().getBytes(StandardCharsets.UTF_8);
            server.createContext("/", exchange -> {
                boolean wellKnown = exchange.getRequestURI().getPath().equals("/.well-known/oauth-authorization-server");
                if (wellKnown && body.length > 0) {
                    exchange.getResponseHeaders().add("Content-Type", "application/json");
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                } else {
                    // A length of -1 sends the status with no body; every path other than the
                    // well-known one, including /mcp, gets 401.
                    exchange.sendResponseHeaders(wellKnown ? 404 : 401, -1);
                }
                exchange.close();
            });
            server.start();
            try {
                agent.addServer(session, new McpHttpServerDefinition(variant.getKey(), base + "/mcp", null), profile);
                // EVENTS holds events from the whole run, so the count is filtered to update
                // events for this variant's server name, and each name is used only once.
                await(() -> AiFixture.EVENTS.stream().filter(event -> event.getProperty(IEventBroker.DATA)
                        instanceof McpClientUpdatedEvent update && update.getClient().getServer().equals(variant.getKey()))
                        .count() >= 3);
                statuses.put(variant.getKey(), session.getMcpClient(variant.getKey()).getAuthorization().getStatus());
            } finally {
                server.stop(0);
            }
        }
        System.out.println("authorization servers -> " + statuses);
        // A LinkedHashMap keeps insertion order, so the printed map can be compared as one string.
        assertEquals("{complete=UNAUTHORIZED, plain-pkce=UNSUPPORTED, no-refresh=UNSUPPORTED, secret-client=UNSUPPORTED, "
                + "missing=UNSUPPORTED}", statuses.toString());
    }

    /**
     * With smart selection on, the model is first asked which servers to load, and only their
     * tools plus a meta tool are offered.
     */
    @Test
    void dynamicToolSelection() throws Exception {
        AgentProfile profile = new AgentProfile("dynamic");
        configure(profile, setting -> {
            setting.setAutoToolApproval(true);
            setting.setSmartToolSelection(true);
        });
        AgentSession session = session(profile, new McpHttpServerDefinition("sums", mcp.getBaseUrl() + "/mcp", null),
                new McpSseServerDefinition("words", mcp.getBaseUrl() + "/sse", null));
        // After these two deselections, sums offers only add_numbers and words offers only
        // count_words.
        agent.deselectTool("sums", "count_words", profile);
        agent.deselectTool("words", "add_numbers", profile);

        assertEquals("The tool sums__add_numbers returned: 7 + 8 = 15",
                answer(ask(session, "add_numbers {\"a\": 7, \"b\": 8}", profile)));
        List<JsonNode> requests = AiFixture.llm.getRequests();
        // Counting back from the newest request, the third one is the server-selection prompt. Its
        // second message lists each server with its selected tools.
        String selection = requests.get(requests.size() - 3).path("messages").path(1).path("content").asText();
        System.out.println("server selection asked: " + selection.replace("\n", " / "));
        assertTrue(selection.contains("- sums: add_numbers\n- words: count_words\n"));
        List<String> offered = new ArrayList<>();
        requests.get(requests.size() - 2).path("tools").forEach(tool -> offered.add(tool.path("function").path("name").asText()));
        // The turn's tool request offers only the loaded sums tool and the meta tool, so "words"
        // has not been loaded yet.
        assertEquals(List.of("sums__add_numbers", "__meta__update_mcp_servers"), offered);

        // Calling the meta tool to add "words" reports it as added and makes both servers active.
        String loaded = answer(ask(session, "update_mcp_servers {\"add\": [\"words\"]}", profile));
        assertTrue(loaded.contains("\"added\":[\"words\"]"), loaded);
        assertTrue(session.getToolEnvironmentManager().getActiveServers().containsAll(List.of("sums", "words")));
    }
}
