/*
 * Drives StudioAssistService through chat, agent prompts, one-shot prompts, ratings, availability
 * checks and the auto-tag policy. It runs against AiFixture's LLM server and, for platform AI,
 * PlatformFixture's server. Each test gets the registered service through service(), which saves
 * the config passed in, so config changes last only until the next save. Answers are checked
 * against the text the LLM server builds (the question, context pieces and turn number) and
 * against the JSON requests it records. Running mode, system and app properties, latency and
 * context size are global, so the tests set them back afterwards, partly in finally blocks.
 */
package com.evvania.katalon.ai.services;

import static org.junit.jupiter.api.Assertions.*;

import com.evvania.katalon.ai.core.dto.StudioAssistChatRateConversationRequest;
import com.evvania.katalon.ai.core.model.agent.AgentMessage;
import com.evvania.katalon.ai.core.model.agent.ToolCallMessage;
import com.evvania.katalon.ai.core.model.chat.ChatQuestionMessage;
import com.evvania.katalon.ai.core.model.chat.ResponseMessage;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAnswerMessage;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAnswerStatus;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAttachment;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatItem;
import com.evvania.katalon.ai.core.model.chat.StudioAssistConversation;
import com.evvania.katalon.ai.core.model.chat.UserChatMessageName;
import com.evvania.katalon.ai.core.model.condensing.CondensingState;
import com.evvania.katalon.ai.core.model.condensing.SummarizedSegment;
import com.evvania.katalon.ai.core.model.config.AiAutoTagConfig;
import com.evvania.katalon.ai.core.model.config.GenAIConfig;
import com.evvania.katalon.ai.core.model.config.LlmConfigType;
import com.evvania.katalon.ai.core.model.config.OpenAIConfig;
import com.evvania.katalon.ai.core.model.config.StudioAssistConfig;
import com.evvania.katalon.ai.core.model.exception.StudioAssistConfigUnavailableException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistDisabledException;
import com.evvania.katalon.ai.core.model.llm.CompletionOptions;
import com.evvania.katalon.ai.core.model.llm.UserMessage;
import com.evvania.katalon.ai.core.model.prompt.PromptType;
import com.evvania.katalon.ai.core.services.IStudioAssistService;
import com.evvania.katalon.ai.core.event.tracking.ChatErrorTrackingEvent;
import com.evvania.katalon.application.helper.UserProfileHelper;
import com.evvania.katalon.application.utils.ApplicationInfo;
import com.evvania.katalon.core.model.RunningMode;
import com.evvania.katalon.core.util.ApplicationRunningMode;
import com.evvania.katalon.core.util.internal.JsonUtil;
import com.evvania.katalon.discovery.services.DiscoveryManager;
import com.evvania.katalon.session.core.services.ISessionManager;
import com.evvania.katalon.session.core.services.ISessionService;
import com.evvania.katalon.session.core.model.AiAutoTagPolicyType;
import com.evvania.katalon.session.services.PlatformFixture;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.spec.McpSchema;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The assistant's jobs through the IStudioAssistService the bootstrap registers, against the LLM stand-in.
 */
class StudioAssistServiceTest {

    private static StudioAssistService service(StudioAssistConfig config) throws Exception {
        // AiFixture.start also resets the LLM server's context size and latency before the config
        // is saved.
        StudioAssistService service = (StudioAssistService) AiFixture.start().get(IStudioAssistService.class);
        service.saveConfig(config);
        return service;
    }

    /**
     * Sends a CHATBOT prompt under "conversation-1" with an empty map and list and the given
     * condensing state, which may be null. The cast assumes a chat answer, not an agent turn.
     */
    private static StudioAssistChatAnswerMessage ask(IStudioAssistService service, List<StudioAssistChatItem> history,
            ChatQuestionMessage question, CondensingState state) throws Exception {
        ResponseMessage answer = service.sendMessage(PromptType.CHATBOT, history, question, Map.of(), List.of(),
                "conversation-1", state).get(30, TimeUnit.SECONDS);
        System.out.println("Q: " + question.getContent() + "\nA: " + ((StudioAssistChatAnswerMessage) answer).getFinalAnswer());
        return (StudioAssistChatAnswerMessage) answer;
    }

    @Test
    void asksWithHistoryAndAttachmentsCancelsAndRetriesPastTheTokenLimit() throws Exception {
        StudioAssistService service = service(AiFixture.openAiConfig());
        Path script = Files.createTempFile("Login", ".groovy");
        Files.writeString(script, "WebUI.openBrowser('https://shop.example')\nWebUI.click(findTestObject('Page_Login/btn_Login'))");
        ChatQuestionMessage question = new ChatQuestionMessage("Why does the login button click fail?");
        // The temp file name begins with "Login", which is why the answer lists one context piece
        // starting "File: Login".
        question.getAttachments().add(new StudioAssistChatAttachment(script.toString()));
        List<StudioAssistChatItem> history = List.of(AiFixture.pair("How do I open a browser?", "Use WebUI.openBrowser."),
                AiFixture.pair("And how do I click?", "Use WebUI.click with a test object."));
        StudioAssistChatAnswerMessage answer = ask(service, history, question, null);
        assertEquals(StudioAssistChatAnswerStatus.COMPLETED, answer.getStatus());
        assertEquals(question.getMessageId(), answer.getMessageId());
        assertTrue(answer.getFinalAnswer().startsWith("You asked: \"Why does the login button click fail?\". I read 1 piece(s) of context: File: Login"));
        // Two history pairs make the new question turn 3, and the previous question is the last
        // one in the history.
        assertTrue(answer.getFinalAnswer().endsWith("This is turn 3 of our conversation; before, you asked: \"And how do I click?\"."));
        JsonNode sent = AiFixture.llm.getRequests().get(AiFixture.llm.getRequests().size() - 1);
        assertEquals("stand-in-model", sent.path("model").asText());
        assertEquals("system", sent.path("messages").get(0).path("role").asText());
        // The attachment's content reaches the request body that is sent to the model.
        assertTrue(sent.toString().contains("Page_Login/btn_Login"));

        McpSchema.Tool listTests = new McpSchema.Tool("list_tests", "Lists test cases", "{\"type\":\"object\"}");
        // An AGENT prompt with tools keyed by server name yields an AgentMessage whose tool call
        // keeps the server, tool name and raw JSON input.
        ResponseMessage turn = service.sendMessage(PromptType.AGENT, history, new ChatQuestionMessage(
                "Call list_tests with {\"folder\":\"Smoke\"}"), Map.of("katalon-studio", List.of(listTests)), "conversation-4")
                .get(10, TimeUnit.SECONDS);
        ToolCallMessage call = ((AgentMessage) turn).getToolCalls().get(0);
        assertEquals(List.of("katalon-studio", "list_tests", "{\"folder\":\"Smoke\"}"), List.of(call.getServer(), call.getName(), call.getInput()));

        AiFixture.llm.setLatencyMillis(3000);
        // Latency of 3000 ms and a 300 ms pause leave the request in flight; cancelling by
        // conversation id completes the future normally with CANCELLED.
        var pending = service.sendMessage(PromptType.CHATBOT, history, new ChatQuestionMessage("Slow question"), Map.of(), "conversation-2");
        Thread.sleep(300);
        service.cancelChatService("conversation-2");
        StudioAssistChatAnswerMessage cancelled = (StudioAssistChatAnswerMessage) pending.get(5, TimeUnit.SECONDS);
        assertEquals(StudioAssistChatAnswerStatus.CANCELLED, cancelled.getStatus());
        AiFixture.llm.setLatencyMillis(0);

        // A 1800-token context with ten padded pairs makes the first request fail. The service
        // then summarises and retries, so exactly three new requests are recorded.
        AiFixture.llm.setContextTokens(1800);
        CondensingState state = new CondensingState();
        int requests = AiFixture.llm.getRequests().size();
        StudioAssistChatAnswerMessage retried = ask(service, AiFixture.history(10, 200), new ChatQuestionMessage("What did we decide?"), state);
        assertEquals(StudioAssistChatAnswerStatus.COMPLETED, retried.getStatus());
        assertEquals(requests + 3, AiFixture.llm.getRequests().size(), "refused, summary, retry");
        assertInstanceOf(SummarizedSegment.class, state.getSegments().get(0));
        // Turn 1 is kept, turns 2-6 become one summary and turns 7-10 stay as they are. That is 1
        // + 1 + 4 items, so the question counts as turn 7.
        assertTrue(retried.getFinalAnswer().contains("This is turn 7 of our conversation"), "first, summary, 4 recent");
        assertTrue(AiFixture.llm.getRequests().get(requests + 2).toString().contains("[Summary of earlier turns 2-6]"));
    }

    @Test
    void ratingPayloadAndTheMistakesTheServiceChecks() throws Exception {
        StudioAssistService service = service(AiFixture.openAiConfig());
        StudioAssistConversation conversation = new StudioAssistConversation();
        List<StudioAssistChatItem> items = List.of(AiFixture.pair("Hi", "Hello"), AiFixture.pair("Explain TC1", "TC1 logs in."));
        conversation.setMessages(new ArrayBlockingQueue<>(5, false, items));
        StudioAssistChatRateConversationRequest rating = JsonUtil.fromJson("{\"thumb\":true,\"conversationId\":\""
                + conversation.getConversationId() + "\",\"latestQuestionId\":\"q-2\"}", StudioAssistChatRateConversationRequest.class);
        // The result is a flat key/value list: thumb true becomes "GOOD", and the chat content
        // numbers each pair, with a blank line between pairs.
        List<Object> data = service.buildRatingTrackingData(rating, conversation, "ASK");
        System.out.println("rating: " + data);
        assertEquals(List.of("chat_rating", "GOOD", "conversation_id", conversation.getConversationId(), "question_id", "q-2",
                "chat_mode", "ASK", "chat_content", "Q1: Hi\nA1: Hello\n\nQ2: Explain TC1\nA2: TC1 logs in."), data);

        // A whitespace-only question sends the history alone, so the reply echoes the last history
        // question.
        StudioAssistChatAnswerMessage blank = ask(service, items, new ChatQuestionMessage("  "), null);
        assertTrue(blank.getFinalAnswer().startsWith("You asked: \"Explain TC1\""), "a blank question sends the history alone");

        service.saveConfig(new StudioAssistConfig());
        var failed = service.sendMessage(PromptType.CHATBOT, items, new ChatQuestionMessage("Hello?"), Map.of(), "conversation-3");
        // With an empty config, the future fails and get wraps the
        // StudioAssistConfigUnavailableException as its cause. Failure analysis returns null in
        // the same state.
        Exception noConfig = assertThrows(Exception.class, () -> failed.get(5, TimeUnit.SECONDS));
        System.out.println("no config -> " + noConfig.getCause());
        assertInstanceOf(StudioAssistConfigUnavailableException.class, noConfig.getCause());
        assertNull(service.executeFailureAnalysis("Test failed", CompletionOptions.builder().build()));
    }

    @Test
    void oneShotPromptsTemplatesAndTheBedrockSchema() throws Exception {
        StudioAssistService service = service(AiFixture.openAiConfig());
        int generated = UserProfileHelper.getCurrentProfile().getNumberOfTimeGenerateCodeUsed();
        String code = service.executePrompt(PromptType.CODE_GENERATE, List.of(
                UserMessage.of("class LoginPage {}", UserChatMessageName.REFERENCE_CONTEXT.getContent()),
                UserMessage.of("Open 'https://shop.example' then click 'btn_Login' and verify 'Welcome'",
                        UserChatMessageName.USER_INPUT.getContent())));
        System.out.println("generate code ->\n" + code);
        // The first line of the generated code is dropped before comparing, by taking the text
        // after the first newline.
        assertEquals("WebUI.openBrowser('https://shop.example')\nWebUI.click(findTestObject('btn_Login'))\n"
                + "WebUI.verifyTextPresent('Welcome', false)", code.substring(code.indexOf('\n') + 1));
        // Each code generation adds one to the profile's counter and posts ON_EXECUTE_PROMPT
        // carrying the new count.
        assertEquals(generated + 1, UserProfileHelper.getCurrentProfile().getNumberOfTimeGenerateCodeUsed());
        assertTrue(AiFixture.eventData("ON_EXECUTE_PROMPT").contains(Map.of("number", generated + 1)));

        String explained = service.executePrompt(PromptType.CODE_EXPLAIN, List.of(UserMessage.of(
                "def total = price * 2\nWebUI.click(findTestObject('btn'))", UserChatMessageName.USER_INPUT.getContent())));
        System.out.println("explain code ->\n" + explained);
        assertEquals("Line 1: def total = price * 2 is an assignment.\nLine 2: WebUI.click(findTestObject('btn')) is a call.", explained);

        assertTrue(service.getDefaultPromptContentTemplate(PromptType.CODE_GENERATE).endsWith(" ${userSelection}"));
        assertEquals(List.of("userSelection"), service.getSupportedContextVariables(PromptType.CODE_EXPLAIN));
        service.savePromptContentTemplate(PromptType.CODE_GENERATE, service.getDefaultPromptContentTemplate(PromptType.CODE_GENERATE));
        assertEquals(service.getDefaultPromptContentTemplate(PromptType.CODE_GENERATE), service.getPromptContentTemplate(PromptType.CODE_GENERATE));
        // In a saved template, ${userSelection} is replaced by the input and ${unknown} is sent as
        // written; the template goes out as the first message.
        service.savePromptContentTemplate(PromptType.CODE_EXPLAIN, "You are an expert code explanation tool.\n${userSelection}\n${unknown}");
        String custom = service.executePrompt(PromptType.CODE_EXPLAIN, List.of(UserMessage.of("x = 1", UserChatMessageName.USER_INPUT.getContent())));
        JsonNode sent = AiFixture.llm.getRequests().get(AiFixture.llm.getRequests().size() - 1).path("messages");
        assertEquals("You are an expert code explanation tool.\nx = 1\n${unknown}", sent.get(0).path("content").asText());
        assertTrue(custom.startsWith("Line 1: You are an expert code explanation tool. is a statement.\nLine 2: x = 1 is an assignment."));
        service.savePromptContentTemplate(PromptType.CODE_EXPLAIN, "");

        String log = "Step 3: WebUI.click(findTestObject('btn_Login'))\nFAILED: com.kms.ElementNotFoundException: element btn_Login not found";
        String analysis = service.executeFailureAnalysis(log, CompletionOptions.builder().temperature(0.0).build());
        System.out.println("failure analysis (OpenAI) -> " + analysis);
        // An OpenAI config gets plain text that starts with the failure line. With the type
        // switched to AWS_BEDROCK, the reply is JSON with a category and a confidence.
        assertTrue(analysis.startsWith("Fail reason: FAILED: com.kms.ElementNotFoundException"));
        OpenAIConfig bedrock = AiFixture.openAiConfig();
        bedrock.setType(LlmConfigType.AWS_BEDROCK);
        service.saveConfig(bedrock);
        JsonNode json = new ObjectMapper().readTree(service.executeFailureAnalysis(log, CompletionOptions.builder().build()));
        System.out.println("failure analysis (AWS Bedrock schema) -> " + json);
        assertEquals("Test Script Issue", json.path("failureCategory").asText());
        assertEquals(85, json.path("confidence").asInt());
    }

    @Test
    void availabilityRulesConfigAndAutoTagPolicy() throws Exception {
        StudioAssistService service = service(AiFixture.openAiConfig());
        assertTrue(service.canExecute(), "a personal key always passes");
        assertEquals(LlmConfigType.OPENAI, service.getConfig().getType());
        assertEquals("stand-in-model", ((OpenAIConfig) service.getConfig()).getModelName());
        // A null config or one with no type set fails the check without throwing.
        assertFalse(service.validateAvailability(null));
        assertFalse(service.validateAvailability(new StudioAssistConfig()));

        // In console mode a GEN_AI config passes as it is, while in GUI mode the same config
        // throws.
        ApplicationRunningMode.set(RunningMode.CONSOLE);
        assertTrue(service.validateAvailability(new GenAIConfig()), "console mode takes GEN_AI as it is");
        ApplicationRunningMode.set(RunningMode.GUI);
        assertThrows(StudioAssistConfigUnavailableException.class, () -> service.validateAvailability(new GenAIConfig()));

        ISessionManager sessions = AiFixture.start().get(ISessionManager.class);
        // With an API-key session and an SSO login method, the organisation's AI policy decides
        // the result. AI_DISABLED throws, and AI_ENABLED passes and stores a fresh GenAIConfig
        // even when a subclass was passed in.
        sessions.authenticateWithApiKey(PlatformFixture.API_KEY, PlatformFixture.organizationId);
        ApplicationInfo.setAppProperty("loginMethod", "SSO", true);
        try {
            PlatformFixture.server.setOrganizationSetting(PlatformFixture.organizationId, "aiConfigPolicy",
                    Map.of("aiConfigPolicyType", "AI_DISABLED"));
            assertThrows(StudioAssistDisabledException.class, () -> service.validateAvailability(new GenAIConfig()));
            PlatformFixture.server.setOrganizationSetting(PlatformFixture.organizationId, "aiConfigPolicy",
                    Map.of("aiConfigPolicyType", "AI_ENABLED"));
            assertTrue(service.validateAvailability(new StudioAssistConfig() {
                {
                    setType(LlmConfigType.GEN_AI);
                }
            }));
            assertEquals(GenAIConfig.class, service.getConfig().getClass(), "a passed check stores a fresh GEN_AI config");
        } finally {
            ApplicationInfo.setAppProperty("loginMethod", "CREDENTIAL", true);
        }

        AiAutoTagConfig choice = new AiAutoTagConfig();
        choice.setEnabled(true);
        service.saveStudioAssistAiAutoTagSetting(choice);
        List<Boolean> enabled = new ArrayList<>();
        // Policies are applied in declaration order with the user choice on, giving true, false,
        // true. The last policy stays set, so turning the choice off then gives false.
        for (AiAutoTagPolicyType policy : AiAutoTagPolicyType.values()) {
            service.setAiAutoTagSettingPolicy(policy);
            enabled.add(service.getStudioAssistAiAutoTagSetting().isEnabled());
        }
        choice.setEnabled(false);
        service.saveStudioAssistAiAutoTagSetting(choice);
        enabled.add(service.getStudioAssistAiAutoTagSetting().isEnabled());
        assertEquals(List.of(true, false, true, false), enabled, "ENABLED, DISABLED, USER_DEFINED (on, then off)");
    }

    @Test
    void platformAiAnswersPromptsAndTimesOut() throws Exception {
        AiFixture.start();
        ISessionManager sessions = AiFixture.start().get(ISessionManager.class);
        sessions.authenticateWithApiKey(PlatformFixture.API_KEY, PlatformFixture.organizationId);
        AiFixture.start().get(ISessionService.class).saveKatOneToken(sessions.getKatOneToken());
        String discovery = System.getProperty(DiscoveryManager.DISCOVERY_SERVER_URL_PROPERTY);
        // Pointing the discovery URL at the LLM server sends the platform AI calls there. Console
        // mode lets the GEN_AI config pass the availability check.
        System.setProperty(DiscoveryManager.DISCOVERY_SERVER_URL_PROPERTY, AiFixture.llm.getBaseUrl());
        try {
            StudioAssistService service = service(new GenAIConfig());
            ApplicationRunningMode.set(RunningMode.CONSOLE);
            String code = service.executePrompt(PromptType.CODE_GENERATE, List.of(
                    UserMessage.of("Open 'https://shop.example' and close", UserChatMessageName.USER_INPUT.getContent())));
            System.out.println("platform generate code ->\n" + code);
            assertTrue(code.endsWith("WebUI.openBrowser('https://shop.example')\nWebUI.closeBrowser()"));
            JsonNode executed = AiFixture.llm.getRequests().get(AiFixture.llm.getRequests().size() - 1);
            // Platform code generation sends the prompt id "generate-code" in the request
            // configuration.
            assertEquals("generate-code", executed.path("prompt").path("chat_completion").path("configuration").path("promptId").asText());

            StudioAssistChatAnswerMessage answer = ask(service, List.of(AiFixture.pair("Hi", "Hello")),
                    new ChatQuestionMessage("Which keyword opens a browser?"), new CondensingState());
            assertTrue(answer.getFinalAnswer().startsWith("You asked: \"Which keyword opens a browser?\". This is turn 2"));

            // With polling limited to three fetches at the given interval and 2000 ms of latency,
            // the chat ends FAILED. A chat-error event then carries the question id and the ASK
            // mode.
            System.setProperty("kaiIntervalFetchingAnswer", "20");
            System.setProperty("kaiMaxFetchingTimes", "3");
            AiFixture.llm.setLatencyMillis(2000);
            ChatQuestionMessage slow = new ChatQuestionMessage("A question the platform is slow on");
            StudioAssistChatAnswerMessage timedOut = ask(service, List.of(), slow, null);
            assertEquals(StudioAssistChatAnswerStatus.FAILED, timedOut.getStatus());
            assertTrue(AiFixture.eventData("STUDIOASSIST_TRACK_CHAT_ERROR").stream().anyMatch(
                    e -> slow.getMessageId().equals(((ChatErrorTrackingEvent) e).getQuestionId())
                            && "ASK".equals(((ChatErrorTrackingEvent) e).getChatMode())));
        } finally {
            // Restores the polling properties, the discovery URL and GUI mode even when an
            // assertion fails.
            System.clearProperty("kaiIntervalFetchingAnswer");
            System.clearProperty("kaiMaxFetchingTimes");
            System.setProperty(DiscoveryManager.DISCOVERY_SERVER_URL_PROPERTY, discovery);
            ApplicationRunningMode.set(RunningMode.GUI);
        }
    }
}
