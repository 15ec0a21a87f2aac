package com.evvania.katalon.ai.services;

import static org.junit.jupiter.api.Assertions.*;

import com.evvania.katalon.ai.core.model.ToolCallApproval;
import com.evvania.katalon.ai.core.model.ToolCallStatus;
import com.evvania.katalon.ai.core.model.agent.AgentMessage;
import com.evvania.katalon.ai.core.model.agent.AgentMessageStatus;
import com.evvania.katalon.ai.core.model.agent.AgentSession;
import com.evvania.katalon.ai.core.model.agent.McpClient;
import com.evvania.katalon.ai.core.model.agent.McpServerConnectionStatus;
import com.evvania.katalon.ai.core.model.agent.ToolCallMessage;
import com.evvania.katalon.ai.core.model.agent.config.McpHttpServerDefinition;
import com.evvania.katalon.ai.core.model.agent.config.McpServerDefinition;
import com.evvania.katalon.ai.core.model.chat.AgentProfile;
import com.evvania.katalon.ai.core.model.chat.ChatQuestionMessage;
import com.evvania.katalon.ai.core.model.chat.ResponseMessage;
import com.evvania.katalon.ai.core.model.config.McpServerConfiguration;
import com.evvania.katalon.ai.core.preferences.IMcpServerPreferences;
import com.evvania.katalon.ai.core.services.IAgentManager;
import com.evvania.katalon.ai.core.services.IStudioAssistService;
import com.evvania.katalon.util.collections.Pair;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.mcp.McpToolServer;

/**
 * Agent mode's jobs through the IAgentManager the bootstrap registers, against the LLM and MCP stand-ins.
 */
class AgentManagerTest {

    private static IEclipseContext context;

    private static IAgentManager agent;

    private static McpToolServer mcp;

    @BeforeAll
    static void start() throws Exception {
        context = AiFixture.start();
        McpServerConfiguration studioServer = new McpServerConfiguration();
        studioServer.setPort(0);
        context.get(IMcpServerPreferences.class).saveConfig(studioServer);
        agent = context.get(IAgentManager.class);
        if (mcp == null) {
            mcp = McpToolServer.start(0);
        }
    }

    private static AgentSession session(AgentProfile profile, McpServerDefinition... servers) throws Exception {
        ((StudioAssistService) context.get(IStudioAssistService.class)).saveConfig(AiFixture.openAiConfig());
        AgentSession session = new AgentSession();
        for (McpServerDefinition server : servers) {
            agent.addServer(session, server, profile);
            await(() -> session.getMcpClient(server.getName()).getStatus() == McpServerConnectionStatus.CONNECTED
                    || session.getMcpClient(server.getName()).getStatus() == McpServerConnectionStatus.ERROR);
        }
        return session;
    }

    private static McpHttpServerDefinition calc() {
        return new McpHttpServerDefinition("calc", mcp.getBaseUrl() + "/mcp", null);
    }

    /** Sends the question and hands the model's answer to the loop, as the chat does; the turn as it stands. */
    private static AgentMessage ask(AgentSession session, String question, AgentProfile profile) throws Exception {
        Pair<AgentMessage, ResponseMessage> turn = agent.sendMessage(session, new ChatQuestionMessage(question),
                profile).get(30, TimeUnit.SECONDS);
        agent.processAgentResponseMessage(session, turn, profile).get(30, TimeUnit.SECONDS);
        System.out.println("Q: " + question + "\n   -> " + describe(turn.getLeft()));
        return turn.getLeft();
    }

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

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    @Test
    void toolCallWaitsForApprovalRunsOnTheMcpServerAndItsOutputGoesBackToTheModel() throws Exception {
        AgentProfile profile = new AgentProfile("approve-once");
        AgentSession session = session(profile, calc());
        McpClient client = session.getMcpClient("calc");
        assertEquals(List.of("add_numbers", "count_words"), client.getAvailableTools().stream().map(t -> t.name()).toList());

        AgentMessage turn = ask(session, "Please use add_numbers with {\"a\": 2, \"b\": 40.5}", profile);
        ToolCallMessage call = turn.getToolCalls().get(0);
        assertEquals(ToolCallStatus.REVIEWING, call.getStatus());
        assertFalse(turn.isFinished());

        agent.approveToolCall(session, turn, ToolCallApproval.ALLOW_ONCE, profile);
        await(turn::isFinished);
        System.out.println("approved once -> " + describe(turn));
        assertEquals(ToolCallStatus.SUCCESS, call.getStatus());
        assertEquals("2 + 40.5 = 42.5", call.getOutput());
        assertEquals(AgentMessageStatus.FINISHED, turn.getStatus());
        assertEquals("The tool calc__add_numbers returned: 2 + 40.5 = 42.5", turn.getFinalAnswer().getFinalAnswer());
        assertTrue(mcp.getCalls().contains("add_numbers {a=2, b=40.5}"));
    }
}
