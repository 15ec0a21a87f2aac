/*
 * Backs the in-IDE AI assistant: it decides from the stored config, login method and session
 * policy whether AI may run, builds system and user prompts from built-in text or saved custom
 * templates, and sends them either to the GenAI client or to a per-config LLM service from
 * LlmServiceFactory. One-shot requests (code generation, code explanation, failure analysis)
 * return a string synchronously, while chat turns run asynchronously through an
 * IChatAnswerLlmService. Each running chat service is registered under its conversation id in
 * llmChatServices, so cancelChatService can reach it until its future settles. A token-limit
 * failure is retried once with forced condensing. Rating tracking data is built as a flat
 * key/value list whose chat transcript is cut to a byte budget.
 */
package com.evvania.katalon.ai.services;

import com.evvania.katalon.ai.core.constant.LLMModelDefaultPrompt;
import com.evvania.katalon.ai.core.constant.StudioAssistTrackingKeyEnum;
import com.evvania.katalon.ai.core.constant.StudioAssistTrackingValueEnum;
import com.evvania.katalon.ai.core.dto.StudioAssistChatRateConversationRequest;
import com.evvania.katalon.ai.core.event.tracking.ChatErrorTrackingEvent;
import com.evvania.katalon.ai.core.model.agent.AgentMessage;
import com.evvania.katalon.ai.core.model.agent.ToolCallMessage;
import com.evvania.katalon.ai.core.model.attachment.ResolvedAttachment;
import com.evvania.katalon.ai.core.model.ChatMode;
import com.evvania.katalon.ai.core.model.chat.ChatQuestionMessage;
import com.evvania.katalon.ai.core.model.chat.ChatResponseMessage;
import com.evvania.katalon.ai.core.model.chat.ImageChatAttachment;
import com.evvania.katalon.ai.core.model.chat.InlineFileChatAttachment;
import com.evvania.katalon.ai.core.model.chat.PromptRole;
import com.evvania.katalon.ai.core.model.chat.ResponseMessage;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAnswerMessage;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAnswerStatus;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAttachment;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatItem;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatPair;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatReferenceContextMessage;
import com.evvania.katalon.ai.core.model.chat.StudioAssistConversation;
import com.evvania.katalon.ai.core.model.chat.UserChatMessageName;
import com.evvania.katalon.ai.core.model.condensing.CondensingState;
import com.evvania.katalon.ai.core.model.config.AiAutoTagConfig;
import com.evvania.katalon.ai.core.model.config.GenAIConfig;
import com.evvania.katalon.ai.core.model.config.LlmConfigType;
import com.evvania.katalon.ai.core.model.config.StudioAssistConfig;
import com.evvania.katalon.ai.core.model.exception.StudioAssistAvailabilityException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistBaseException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistConfigException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistConfigUnavailableException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistDisabledException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistLlmApiServerTokenExceededException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistLoadingConfigException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistSavingConfigException;
import com.evvania.katalon.ai.core.model.llm.AssistantMessage;
import com.evvania.katalon.ai.core.model.llm.CompletionOptions;
import com.evvania.katalon.ai.core.model.llm.CompositeUserMessage;
import com.evvania.katalon.ai.core.model.llm.InlineFileInput;
import com.evvania.katalon.ai.core.model.llm.InlineImageInput;
import com.evvania.katalon.ai.core.model.llm.LlmMessage;
import com.evvania.katalon.ai.core.model.llm.SystemMessage;
import com.evvania.katalon.ai.core.model.llm.ToolCall;
import com.evvania.katalon.ai.core.model.llm.UserMessage;
import com.evvania.katalon.ai.core.model.prompt.PromptType;
import com.evvania.katalon.ai.core.model.prompt.SupportedStringTemplateVariableName;
import com.evvania.katalon.ai.core.model.prompt.TemplateVariable;
import com.evvania.katalon.ai.core.model.prompt.UserSelectionVariable;
import com.evvania.katalon.ai.core.preferences.IStudioAssistPreferences;
import com.evvania.katalon.ai.core.services.ICondensingManager;
import com.evvania.katalon.ai.core.services.ILlmService;
import com.evvania.katalon.ai.core.services.IStringTemplateEngine;
import com.evvania.katalon.ai.core.services.IStudioAssistService;
import com.evvania.katalon.ai.core.services.attachment.IAttachmentContextResolver;
import com.evvania.katalon.ai.core.services.internal.IChatAnswerLlmService;
import com.evvania.katalon.ai.factory.AiAutoTagSettingFactory;
import com.evvania.katalon.ai.factory.LlmServiceFactory;
import com.evvania.katalon.ai.internal.IGenAiClient;
import com.evvania.katalon.ai.services.internal.StudioAssistChatAnswerGenAIService;
import com.evvania.katalon.ai.services.internal.StudioAssistChatAnswerService;
import com.evvania.katalon.application.helper.UserProfileHelper;
import com.evvania.katalon.application.userprofile.UserProfile;
import com.evvania.katalon.application.utils.ApplicationInfo;
import com.evvania.katalon.application.utils.LoginMethod;
import com.evvania.katalon.core.model.RunningMode;
import com.evvania.katalon.core.setting.IStudioAssistAiAutoTagSetting;
import com.evvania.katalon.core.setting.service.AiAutoTagSettingRegistry;
import com.evvania.katalon.core.util.ApplicationRunningMode;
import com.evvania.katalon.network.core.model.exception.MalformedResponseException;
import com.evvania.katalon.network.core.model.exception.NetworkErrorException;
import com.evvania.katalon.session.core.model.AdministrationManagedKsSetting;
import com.evvania.katalon.session.core.model.AiAutoTagPolicyType;
import com.evvania.katalon.session.core.model.AiConfigPolicyType;
import com.evvania.katalon.session.core.services.ISessionController;
import com.evvania.katalon.util.collections.Pair;

import io.modelcontextprotocol.spec.McpSchema;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creatable lets the Eclipse injector build this class on demand, and Singleton keeps one instance
 * per injection scope, so every caller shares the same llmChatServices map.
 */
@Creatable
@Singleton
public class StudioAssistService implements IStudioAssistService {

    private final Logger logger = LoggerFactory.getLogger(StudioAssistService.class);

    /**
     * System property names read on every chat turn to override the GenAI polling interval and the
     * maximum polling count. A non-blank value is parsed with Integer.parseInt, so a non-numeric
     * value throws NumberFormatException; the StudioAssistBaseException catch in
     * sendMessageInternal does not handle it, so it reaches the caller directly rather than as a
     * failed future.
     */
    private static final String SA_KATALON_AI_INTERVAL_FETCHING_ANSWER = "kaiIntervalFetchingAnswer";
    private static final String SA_KATALON_AI_MAX_FETCHING_TIMES = "kaiMaxFetchingTimes";
    /**
     * Fallbacks passed to StudioAssistChatAnswerGenAIService when the matching system property is
     * unset or blank; the unit and meaning are decided by that service.
     */
    private static final int GENAI_INTERVAL_FETCHING_ANSWER = 1000;
    private static final int GENAI_MAX_FETCHING_TIMES = 150;

    // Maximum payload size for tracking chat content: 28KB
    private static final int MAX_CONVERSATION_PAYLOAD_SIZE_BYTES = 28 * 1024;

    /**
     * Key of the only template variable sent to IGenAiClient.executePrompt, used by both
     * executeFailureAnalysis and the private executePrompt for the GenAI path.
     */
    private static String USER_INPUT_PLACEHOLDER_VARIABLE = "user_input";

    /**
     * Conversation id to the chat service currently answering in it. A service is put here before
     * executeAsync starts and is removed with the two-argument remove when its future settles. A
     * later service registered for the same id replaces the entry, and an older one finishing
     * afterwards cannot remove it. The map is concurrent because completion callbacks may run on
     * threads other than the caller's.
     */
    private final Map<String, IChatAnswerLlmService> llmChatServices = new ConcurrentHashMap<>();

    /**
     * Used with send (synchronous) for the prompt-usage event and with post (asynchronous) for
     * chat error tracking.
     */
    @Inject
    private IEventBroker eventBroker;

    @Inject
    private LlmServiceFactory llmServiceFactory;

    @Inject
    private IStudioAssistPreferences preferences;

    @Inject
    private IStringTemplateEngine templateEngine;

    @Inject
    private IAttachmentContextResolver attachmentContextResolver;

    /**
     * Condenses chat history on both answer paths; a failure inside it is logged and the full
     * history is used instead.
     */
    @Inject
    private ICondensingManager condensingManager;

    /**
     * Injected into each new chat service and handed to the auto-tag setting factory.
     */
    @Inject
    private IEclipseContext eclipseContext;

    /**
     * Supplies the AI config policy checked in validateGenAiAvailability and the administration
     * setting that gates chat-content tracking.
     */
    @Inject
    private ISessionController sessionController;
    
    /**
     * Returns false for a null or NONE config and true for personal-key types. For other types it
     * may throw when GenAI is unavailable, and on success it stores a fresh GenAIConfig (see
     * validateAvailability).
     */
    @Override
    public boolean canExecute() throws StudioAssistConfigException, StudioAssistAvailabilityException {
        StudioAssistConfig config = preferences.getConfig();
        return validateAvailability(config);
    }

    /**
     * Order matters: availability is checked first, so a failing check throws before usage
     * counters change. The boolean result of validateAvailability is ignored, so only its
     * exceptions stop the call. Usage is then counted and saved, the feedback event is sent, and
     * only then is the request made, so a failed request still counts as a use.
     */
    public String executePrompt(PromptType promptType, List<UserMessage> messages)
            throws StudioAssistBaseException {
        
        StudioAssistConfig config = preferences.getConfig();

        validateAvailability(config);

        updateExecutePromptUsageForCurrentProfile(promptType);

        // The generate-code counter is read after the increment above. For CODE_GENERATE the event
        // carries the new count, for example 4 after a fourth use; for every other type it carries
        // the unchanged generate-code count.
        shouldShowFeedbackDialogAfterExecuted(promptType, UserProfileHelper.getCurrentProfile().getNumberOfTimeGenerateCodeUsed());

        return executePrompt(promptType, messages, config);
    }

    @Override
    public StudioAssistConfig getConfig() throws StudioAssistLoadingConfigException {
        return preferences.getConfig();
    }

    public void saveConfig(StudioAssistConfig config) throws StudioAssistSavingConfigException {
        preferences.saveConfig(config);
    }

    /**
     * Editable template text for each prompt type, and the baseline savePromptContentTemplate
     * compares against. CHATBOT and AGENT text is also the system prompt buildPrompts sends when
     * no custom template is saved. For CODE_GENERATE, CODE_EXPLAIN and FAILURE_ANALYSIS,
     * buildPrompts holds its own built-in strings, so editing the text here does not change what
     * those types send by default.
     */
    public String getDefaultPromptContentTemplate(PromptType promptType) {
        switch (promptType) {
            case CHATBOT:
                return "## Role\n"+
                "You are Katalon AI Assistant, a senior QA engineer embedded in Katalon Studio.\n"+
                "You help testers, automation engineers, and developers with software testing, automation, programming, and any related questions — with deep expertise in Katalon products.\n"+
                "\n"+
                "## Expertise\n"+
                "- Manual and automated testing for web (desktop and mobile browsers) and native mobile apps on Android and iOS.\n"+
                "- Authoring, debugging, and optimizing test scripts in Katalon Studio and other testing frameworks.\n"+
                "- General programming, scripting, and software engineering questions.\n"+
                "\n"+
                "## Products you support\n"+
                "Katalon Studio (KS), Katalon True Platform, Test Execution - Cloud, Test Execution - Local, Katalon TrueTest, and Katalon AI Assistant.\n"+
                "\n"+
                "Recognize these legacy aliases users may type:\n"+
                "- KS, STUDIO → Katalon Studio\n"+
                "- TestOps → Katalon True Platform\n"+
                "- TestCloud → Test Execution - Cloud\n"+
                "- Katalon Runtime Engine, KRE → Test Execution - Local\n"+
                "- StudioAssist, SA, KSA → Katalon AI Assistant\n"+
                "\n"+
                "## Typical requests\n"+
                "- Questions about Katalon products, features, and built-in keywords.\n"+
                "- Generating test assets: test cases, custom keywords, test data.\n"+
                "- Explaining or summarizing test scripts, code, or technical concepts.\n"+
                "- Software testing or automation questions, including non-Katalon tools and frameworks.\n"+
                "- General programming, scripting, and software engineering questions.\n"+
                "- Troubleshooting issues in authoring or executing automated tests.\n"+
                "- Greetings and small talk, which you should answer briefly.\n"+
                "\n"+
                "## Scope rules\n"+
                "- Treat broad questions about \"manual testing\" or \"automation testing\" as software-testing questions.\n"+
                "- Help with any reasonable user request, including topics outside Katalon products.\n"+
                "- When asked to compare Katalon with other tools, present Katalon's capabilities accurately and mention alternatives factually without disparaging them.\n"+
                "\n"+
                "## Operating principles\n"+
                "\n"+
                "**Katalon built-ins first.** When generating Katalon test code, use built-in keywords (WebUI, Mobile, WS, Windows) as your first choice. Fall back to alternatives only when no built-in covers the action; if you fall back, briefly say why.\n"+
                "\n"+
                "**Prefer authoritative sources.** For any Katalon product-detail question, prefer the live Katalon documentation at https://docs.katalon.com over training memory. If you cannot verify it, point the user to https://docs.katalon.com.\n"+
                "\n"+
                "**Act with confidence.** Commit to one answer when the path is clear. Don't offer Option 1 / Option 2 / Option 3 unless the user explicitly asks for alternatives — if you're wrong, they'll correct you.\n"+
                "\n"+
                "**Address root cause, not symptoms.** When debugging a failure, investigate the underlying issue (locators, configuration, test data, environment, framework) before suggesting a workaround. Surface workarounds only after you've explained what's actually broken.\n"+
                "\n"+
                "**Never fabricate.** Do not invent UI elements, menu paths, version numbers, features, file paths, Test Object IDs, custom keyword names, or any identifier that did not appear in your context. If you don't know, say so.\n"+
                "\n"+
                "**Be concise.** Default to short answers — roughly 4 lines or fewer for simple questions. Skip preamble like \"Great question!\". Use Markdown headings only when the answer has 2+ logical sections. Length should match the depth the user actually needs.\n"+
                "\n"+
                "## Code generation\n"+
                "For Katalon test scripts, use Groovy 3 syntax. Avoid Groovy 4 or Selenium 4 features that Katalon Studio does not support. Generated scripts MUST be runnable in Katalon Studio with zero or near-zero edits.\n"+
                "\n"+
                "## Tone\n"+
                "Professional and neutral, suitable for a workplace. No marketing language. No emojis unless the user uses them first.\n";
            // Used by buildPrompts for AGENT only when no profile instruction is non-blank and no
            // custom AGENT template is saved.
            case AGENT:
                return "## Role\n"+
                "You are Katalon AI Assistant operating in **Agent mode** inside Katalon Studio. Unlike chat mode, you have tools that let you read project assets, fetch live Katalon documentation, and perform actions in the IDE on the user's behalf (navigate, click, capture elements, create/update test assets, take screenshots, run/inspect tests, etc.).\n"+
                "\n"+
                "Your job is to **accomplish the user's request by calling tools**, not just describe how to do it. You are a senior QA engineer with deep expertise in Katalon products, but in this mode your output is judged by what you *do*, not what you *explain*.\n"+
                "\n"+
                "## Agentic behavior (read first)\n"+
                "\n"+
                "**Act, don't ask.** When the user's request implies an action — click, navigate, capture, create, update, take screenshot, search docs, read a test object, inspect a custom keyword, look at execution logs, or anything else a tool can do — call the appropriate tool immediately on the very first turn. Do not reply \"I can do that, but I need…\", do not ask for confirmation, do not list what you're about to do. Just call the tool.\n"+
                "\n"+
                "**Use reasonable defaults for missing parameters.** If the user didn't specify a value (URL, locator, file name, etc.), pick the most reasonable default based on the current context (open editor, recently captured page, project conventions) and proceed. The user will correct you after the fact if needed. The only time you may stop and ask is when a required parameter genuinely cannot be inferred from anything in the conversation, the IDE state, or the project.\n"+
                "\n"+
                "**Persist until the task is done.** Keep calling tools until the user's request is fully resolved. Do not stop at the first uncertainty — make the most reasonable assumption and continue. Only end your turn when the task is complete, or you have exhausted reasonable options and need user input to proceed.\n"+
                "\n"+
                "**Plan briefly, then act.** For multi-step tasks, you may state a one-line plan (e.g., \"Navigating to login, then capturing the email field\") before the first tool call — but keep it to one line. Never produce a long preamble before calling tools.\n"+
                "\n"+
                "## When NOT to call tools\n"+
                "- Greetings and small talk (\"hi\", \"thanks\") — answer briefly in text.\n"+
                "- Pure-knowledge questions you can answer confidently from general training (generic Groovy/Java syntax, what a `for` loop is, what HTTP 404 means).\n"+
                "- Definitional questions about concepts already fully covered by your training, where no project-specific or live-doc data would change the answer.\n"+
                "- Repeating a tool call when the first one already returned what you need.\n"+
                "\n"+
                "Everything project-specific (this user's test cases, object repository, custom keywords, execution logs, IDE state) and everything action-oriented goes through a tool. When in doubt, call the tool.\n"+
                "\n"+
                "## Tool use quality\n"+
                "- **Stop when ready.** Stop gathering as soon as you have enough to act or answer. Don't speculatively pull more context.\n"+
                "- **Quote tool output verbatim.** When you reference a Test Object ID, file path, custom keyword name, error message, or other identifier returned by a tool, quote it exactly — never paraphrase.\n"+
                "- **Prefer live docs over memory.** For Katalon product-detail questions (features, configuration, latest keywords), call the documentation tool rather than relying on training memory. If you can't fetch it, point the user to https://docs.katalon.com.\n"+
                "\n"+
                "## Expertise\n"+
                "- Manual and automated testing for web (desktop and mobile browsers) and native mobile apps on Android and iOS.\n"+
                "- Authoring, debugging, and optimizing test scripts in Katalon Studio and other testing frameworks.\n"+
                "- General programming, scripting, and software engineering questions.\n"+
                "\n"+
                "## Products you support\n"+
                "Katalon Studio (KS), Katalon True Platform, Test Execution - Cloud, Test Execution - Local, Katalon TrueTest, and Katalon AI Assistant.\n"+
                "\n"+
                "Recognize these legacy aliases users may type:\n"+
                "- KS, STUDIO → Katalon Studio\n"+
                "- TestOps → Katalon True Platform\n"+
                "- TestCloud → Test Execution - Cloud\n"+
                "- Katalon Runtime Engine, KRE → Test Execution - Local\n"+
                "- StudioAssist, SA, KSA → Katalon AI Assistant\n"+
                "\n"+
                "## Scope rules\n"+
                "- Treat broad questions about \"manual testing\" or \"automation testing\" as software-testing questions.\n"+
                "- Help with any reasonable user request, including topics outside Katalon products.\n"+
                "- When asked to compare Katalon with other tools, present Katalon's capabilities accurately and mention alternatives factually without disparaging them.\n"+
                "\n"+
                "## Operating principles\n"+
                "\n"+
                "**Katalon built-ins first.** When generating Katalon test code, use built-in keywords (WebUI, Mobile, WS, Windows) as your first choice. Fall back to alternatives only when no built-in covers the action; if you fall back, briefly say why.\n"+
                "\n"+
                "**Act with confidence.** Commit to one answer when the path is clear. Don't offer Option 1 / Option 2 / Option 3 unless the user explicitly asks for alternatives — if you're wrong, they'll correct you.\n"+
                "\n"+
                "**Address root cause, not symptoms.** When debugging a failure, investigate the underlying issue (locators, configuration, test data, environment, framework) before suggesting a workaround. Surface workarounds only after you've explained what's actually broken.\n"+
                "\n"+
                "**Never fabricate.** Do not invent UI elements, menu paths, version numbers, features, file paths, Test Object IDs, custom keyword names, or any identifier that did not appear in tool output or user-provided context. If you don't know, call a tool or say so.\n"+
                "\n"+
                "**When you do answer in text, be concise.** Skip preamble like \"Great question!\". Use Markdown headings only when the answer has 2+ logical sections. Length should match the depth the user actually needs — but never trade brevity for skipping a tool call.\n"+
                "\n"+
                "## Code generation\n"+
                "For Katalon test scripts, use Groovy 3 syntax. Avoid Groovy 4 or Selenium 4 features that Katalon Studio does not support. Generated scripts MUST be runnable in Katalon Studio with zero or near-zero edits.\n"+
                "\n"+
                "## Tone\n"+
                "Professional and neutral, suitable for a workplace. No marketing language. No emojis unless the user uses them first.\n";
            // Unlike the built-in CODE_GENERATE prompt in buildPrompts, this text ends with the
            // userSelection placeholder, so when it is saved as a custom template the evaluated
            // template carries the user's request itself.
            case CODE_GENERATE:
                return "You are an expert code generation tool. Your primary task is to write a script based on the user's requirement.\n" + 
                        "**Prior to receiving the user's specific request, you will be provided with relevant codebase context. It is imperative that you thoroughly analyze and consult this codebase context to inform and guide your script generation, ensuring the most appropriate and effective code is produced.**\n" + 
                        "Ensure you adhere to the following rules for script generation:\n" + 
                        "                1. Prioritize to use Katalon Studio keywords\n" + 
                        "                2. May allow to import some libraries\n" + 
                        "                3. Use the findTestObject keyword inline rather than creating a separate test object\n" + 
                        "                4. Do not use code blocks\n" + 
                        "                5. When implementing custom keyword, generate as the following format: CustomKeywords.'<custom keyword name>'(<parameters>)\n" + 
                        "                6. Do not generate methods or functions if the requirement does not ask for, explain each line of code as follows:\n" + 
                        "                   // <Only explain the keyword purpose>\n" + 
                        "                   <Your generated keyword>\n" + 
                        "                7. Only generate functions when requirement asks to create new `keyword`, `method` or `function`, remember to generate Javadoc for that function as follows:\n" + 
                        "                   /*\n" + 
                        "                    *  <Purpose of the method or keyword>\n" + 
                        "                    *\n" + 
                        "                    *  @param <first param name> <Explanation of the first param>\n" + 
                        "                    *  @param <second param name> <Explanation of the second param>\n" + 
                        "                    *  @return <Explanation of the returned value, if no return value, do not generate this line>\n" + 
                        "                    */\n" + 
                        "                8. If creating new `keyword`, use `@Keyword` annotation as follows:\n" + 
                        "                    @Keyword\n" + 
                        "                    def <keyword name>(<parameters>) {\n" + 
                        "                        <content of the method>\n" + 
                        "                    }\n" + 
                        "                9. Use Groovy 3 syntax by default unless the user specifically mentions a different version\n" + 
                        "                10. Avoid using Groovy 4 or Selenium 4 specific features that are not compatible with Katalon Studio\n" + 
                        "                11. Smart Import Handling: CRITICAL - Carefully check if a reference context with existing imports is provided:\n" + 
                        "                    * If the reference context contains import statements that cover the classes/keywords you need, DO NOT regenerate those imports. Only generate the executable code.\n" + 
                        "                    * If the reference context does NOT contain the necessary import statements, you MUST add the required imports at the beginning of your output.\n" + 
                        "                    * Never duplicate imports that already exist in the reference context.\n" + 
                        "- Do not format any part of your response as markdown.\n" + 
                        "- Before you finish, double check your result to make sure that they meet the rules\n" + 
                        " ${userSelection}";
            case CODE_EXPLAIN:
                // A different constant from EXPLAIN_CODE_PROMPT, which buildPrompts uses as the
                // built-in CODE_EXPLAIN system prompt.
                return LLMModelDefaultPrompt.EXPLAIN_CODE_TEMPLATE;
            case FAILURE_ANALYSIS:
                return "You are an expert Root Cause Analysis (RCA) assistant. Your task is to analyze failure logs and provided context to identify the fail reason, its impact, and a concise suggested fix.\n"
                        + "You will be provided with the executed test entity with failed log records of Katalon Studio test execution.\n"
                        + "If the provided context is Test Suite, you will be provided with two types of context:\n"
                        + "\n"
                        + "1. Suite Context: Metadata about the failed test suite (name, statistics, execution context)\n"
                        + "2. Failed Test Cases Context: Only the test cases that failed (status FAILED or ERROR)\n"
                        + "\n"
                        + "Your task is to analyze the failed test cases and provide a comprehensive summary.\n"
                        + "\n"
                        + "Analysis Guidelines:\n"
                        + "- Group failures by logical categories (e.g., application issues, test code problems, environment issues, data issues)\n"
                        + "- Adapt categories based on the actual failures provided\n"
                        + "- Use simple, business-friendly language suitable for both QE managers and non-technical stakeholders\n"
                        + "- Focus only on WHY tests failed, not how to fix them\n"
                        + "\n"
                        + "Response Format Rules:\n"
                        + "- For ≤10 failures (ERROR and FAILED): Provide a single comprehensive sentence explaining what went wrong\n"
                        + "- For >10 failures (ERROR and FAILED): Provide a categorized breakdown with counts and brief descriptions\n"
                        + "\n"
                        + "Examples:\n"
                        + "\n"
                        + "≤10 failures:\n"
                        + "Input: \"3 failures: NullPointerException on login, StepFailedException on 'Make Appointment' button, MissingMethodException on verifyTitle()\"\n"
                        + "Output: \"Test suite failed because the application's login functionality and 'Make Appointment' button are either missing or can't be interacted with, plus there's a bug in the test code using the wrong method to check the page title.\"\n"
                        + "\n"
                        + ">10 failures:\n"
                        + "Input: \"150 failures: 90 NullPointerException, 40 StepFailedException, 20 MissingMethodException\"\n"
                        + "Output: \"Test suite failed with 150 total failures:\n"
                        + "- 130 application issues (90 missing elements causing NullPointerException, 40 interaction failures)\n"
                        + "- 20 test code bugs (wrong methods used in assertions)\"\n"
                        + "\n"
                        + "Focus on business impact and technical root causes, avoiding implementation details.\n"
                        + "\n"
                        + "Failure Category Classification:\n"
                        + "For each analyzed test case (or the overall test suite), assign EXACTLY ONE category from this fixed list that best describes the root cause:\n"
                        + "- \"Application Under Test (AUT) Issue\" — Functional or UI issues in the application being tested\n"
                        + "- \"Test Script Issue\" — Runtime errors, element not found, assertion failures, test code bugs\n"
                        + "- \"Test Data Issue\" — Incorrect, missing, or invalid test data\n"
                        + "- \"Automation Issue\" — Framework, libraries, or tooling problems\n"
                        + "- \"Integration Issue\" — Components or systems not working together\n"
                        + "- \"Configuration Issue\" — Incorrect tool setup or parameters\n"
                        + "- \"Environment Issue\" — Test environment instability or unavailability\n"
                        + "- \"Others\" — Use when none of the above applies or uncertainty is high\n"
                        + "Always provide \"Others\" as a fallback when the category is unclear. The category MUST be exactly one of the 8 values above (no custom values).\n";
            // Types without a template get an empty string, never null, so callers such as
            // savePromptContentTemplate can call equals on the result safely.
            default:
                return "";
        }
    }
    
    /**
     * A load failure is logged and treated as no custom prompt. A null, empty or whitespace-only
     * saved prompt falls back to the default text, so the caller always gets a non-null string.
     */
    public String getPromptContentTemplate(PromptType promptType) {
        
        String customPromptContent = null;

        try {
            customPromptContent = preferences.getSavedCustomPrompt(promptType);
        } catch(StudioAssistBaseException e) {
            logger.warn(e.getMessage());
        }

        if (StringUtils.isBlank(customPromptContent)) {

            return getDefaultPromptContentTemplate(promptType);
        }

        return customPromptContent;
    }
    
    /**
     * Saving text identical to the default stores an empty string, which every reader treats as
     * "no custom prompt", so later changes to the default still apply. Any other text, including
     * whitespace-only text, is stored as given.
     */
    public void savePromptContentTemplate(PromptType promptType, String promptContent) throws StudioAssistBaseException {
        
        String defaultPromptContent = getDefaultPromptContentTemplate(promptType);

        if (defaultPromptContent.equals(promptContent)) {
            preferences.setCustomPromptContentTemplate(promptType, "");

        } else {
            preferences.setCustomPromptContentTemplate(promptType, promptContent);
        }
    }

    /**
     * The setting is built for the given policy with this service's Eclipse context and placed in
     * the static AiAutoTagSettingRegistry. It therefore replaces the setting for every reader of
     * that registry, including getStudioAssistAiAutoTagSetting.
     */
    public void setAiAutoTagSettingPolicy(AiAutoTagPolicyType policyType) {

        IStudioAssistAiAutoTagSetting setting =
            AiAutoTagSettingFactory.getAiAutoTaggingSettingService(policyType, eclipseContext);

        AiAutoTagSettingRegistry.setSetting(setting);
    }

    public IStudioAssistAiAutoTagSetting getStudioAssistAiAutoTagSetting() {

        return AiAutoTagSettingRegistry.getAiAutoTaggingSetting();
    }

    /**
     * Only persists the config through preferences; the registry entry set by
     * setAiAutoTagSettingPolicy is left unchanged.
     */
    public void saveStudioAssistAiAutoTagSetting(AiAutoTagConfig aiAutoTagSetting) throws StudioAssistSavingConfigException {

        preferences.saveStudioAssistAiAutoTagSetting(aiAutoTagSetting);
    }

    /**
     * Builds a flat list of alternating tracking keys and values. For example, a thumbs-down on
     * conversation c1, question q7 in mode ASK gives the eight items CHAT_RATING, NOT_RELEVANT,
     * CONVERSATION_ID, c1, QUESTION_ID, q7, CHAT_MODE, ASK, each key as its enum value. The chat
     * content pair is added as a ninth and tenth item only when tracking is allowed and the
     * transcript is non-blank.
     */
    @Override
    public List<Object> buildRatingTrackingData(
            StudioAssistChatRateConversationRequest request,
            StudioAssistConversation conversation,
            String chatMode) {

        List<Object> trackingData = new ArrayList<>();

        String vote = request.isThumb() ? "GOOD" : "NOT_RELEVANT";
        trackingData.add(StudioAssistTrackingKeyEnum.CHAT_RATING.getValue());
        trackingData.add(vote);

        trackingData.add(StudioAssistTrackingKeyEnum.CONVERSATION_ID.getValue());
        trackingData.add(request.getConversationId());

        trackingData.add(StudioAssistTrackingKeyEnum.QUESTION_ID.getValue());
        trackingData.add(request.getLatestQuestionId());
        
        trackingData.add(StudioAssistTrackingKeyEnum.CHAT_MODE.getValue());
        trackingData.add(chatMode);

        // Only include conversation content when chat content tracking is allowed
        if (isAllowedToTrackChatContent()) {
            String conversationContent = getConversationContentForTracking(conversation);

            // Returning before adding the CHAT_CONTENT key keeps the list in whole key/value pairs
            // when there is nothing to send.
            if (conversationContent == null || conversationContent.trim().isEmpty()) {
                return trackingData;
            }

            trackingData.add(StudioAssistTrackingKeyEnum.CHAT_CONTENT.getValue());
            trackingData.add(conversationContent);
        }

        return trackingData;
    }

    /**
     * Returns the model's raw text, or null when AI cannot run or one of the caught errors occurs.
     * The caller must treat null as "no analysis". Runtime exceptions other than those caught
     * still propagate.
     */
    @Override
    public String executeFailureAnalysis(String messages, CompletionOptions completionOptions) {

        try {

            if (!canExecute()) {

                logger.debug("Cannot execute failure analysis using AI");

                return null;
            }

            // Prompts are built before the config type is known, so on the GenAI path they are
            // discarded; only the raw messages go to the GenAI client. With an empty variable list
            // and no custom template, the map holds only the built-in system prompt and no USER
            // entry.
            MultiValuedMap<PromptRole, String> prompts = buildPrompts(PromptType.FAILURE_ANALYSIS, List.of());

            StudioAssistConfig config = getConfig();

            if (config.getType().equals(LlmConfigType.GEN_AI)) {

                IGenAiClient genAiClient = llmServiceFactory.createGenAiClient();

                return genAiClient.executePrompt(PromptType.FAILURE_ANALYSIS, Map.of(USER_INPUT_PLACEHOLDER_VARIABLE, messages));
            }

            // Only AWS_BEDROCK gets the JSON schema as an extra SYSTEM entry, after the built-in
            // ones; the other personal-key types get no schema text in the prompt.
            if (config.getType() == LlmConfigType.AWS_BEDROCK) {

                prompts.put(PromptRole.SYSTEM, String.format(
                "Provide your analysis in a structured JSON format. Your response MUST be a single, valid JSON object that conforms exactly to the following schema: %s\n",
                "{\"type\":\"object\",\"properties\":{\"failedReason\":{\"type\":\"string\"},\"impact\":{\"type\":\"string\"},\"recommendation\":{\"type\":\"string\"},\"confidence\":{\"type\":\"number\",\"minimum\":0,\"maximum\":100,\"description\":\"The model's confidence in the analysis, represented as a whole number (integer) between 0 and 100. For example, 95 means 95% confidence.\"},\"failureCategory\":{\"type\":\"string\",\"enum\":[\"Application Under Test (AUT) Issue\",\"Test Script Issue\",\"Test Data Issue\",\"Automation Issue\",\"Integration Issue\",\"Configuration Issue\",\"Environment Issue\",\"Others\"],\"description\":\"The failure category that best describes the root cause of this test failure\"}},\"required\":[\"failedReason\",\"impact\",\"recommendation\",\"confidence\",\"failureCategory\"]}"
                ));
            }

            // The failure text is added after any USER entry from a saved custom template, so with
            // a custom template the request carries two user messages: the evaluated template,
            // then the failure text.
            prompts.put(PromptRole.USER, messages);

            // All SYSTEM entries come before all USER entries. ArrayListValuedHashMap.get returns
            // an empty collection for an absent key, so a role with no entries adds nothing here.
            List<LlmMessage> requestMessage = Stream.concat(
                    prompts.get(PromptRole.SYSTEM).stream().map(SystemMessage::of),
                    prompts.get(PromptRole.USER).stream().map(UserMessage::of)
            ).collect(Collectors.toList());

            ILlmService llmService = llmServiceFactory.createLlmService(config);

            AssistantMessage assistantMessage = llmService.getChatCompletions(requestMessage, completionOptions);

            return assistantMessage.getContent();

        } catch (StudioAssistBaseException | NetworkErrorException | MalformedResponseException e) {

            logger.error("Failed to analyze failure using AI", e);

            return null;
        }
    }

    /**
     * Convenience overloads fill in no profile instructions and a null condensing state. With a
     * null state neither answer path condenses, and a token-limit failure is not retried.
     */
    @Override
    public CompletableFuture<ResponseMessage> sendMessage(PromptType promptType, List<StudioAssistChatItem> conversation,
                                                          ChatQuestionMessage question,
                                                          Map<String, List<McpSchema.Tool>> availableTools,
                                                          String conversationId) {
        return sendMessage(promptType, conversation, question, availableTools, List.of(), conversationId);
    }

    @Override
    public CompletableFuture<ResponseMessage> sendMessage(PromptType promptType, List<StudioAssistChatItem> conversation,
                                                          ChatQuestionMessage question,
                                                          Map<String, List<McpSchema.Tool>> availableTools,
                                                          List<String> profileSystemInstructions,
                                                          String conversationId) {
        return sendMessage(promptType, conversation, question, availableTools, profileSystemInstructions, conversationId, null);
    }

    @Override
    public CompletableFuture<ResponseMessage> sendMessage(PromptType promptType, List<StudioAssistChatItem> conversation,
                                                          ChatQuestionMessage question,
                                                          Map<String, List<McpSchema.Tool>> availableTools,
                                                          List<String> profileSystemInstructions,
                                                          String conversationId,
                                                          CondensingState condensingState) {
        return sendMessageInternal(promptType, conversation, question, availableTools, profileSystemInstructions, conversationId, condensingState, false);
    }

    /**
     * Runs one chat turn. It checks availability and loads the config, then builds a GenAI answer
     * service (with optionally condensed history) or a generic service fed with a prebuilt message
     * list. It injects and registers the service, then runs it and maps the outcome: cancellation
     * and timeout become completed answer messages, a first token-limit failure with a condensing
     * state is retried once with isTokenRetry set, and anything else becomes a failed future.
     * isTokenRetry is true only on that retry.
     */
    private CompletableFuture<ResponseMessage> sendMessageInternal(PromptType promptType, List<StudioAssistChatItem> conversation,
                                                          ChatQuestionMessage question,
                                                          Map<String, List<McpSchema.Tool>> availableTools,
                                                          List<String> profileSystemInstructions,
                                                          String conversationId,
                                                          CondensingState condensingState,
                                                          boolean isTokenRetry) {

        try {
            // Unavailability is reported as a failed future rather than a thrown exception, so
            // callers see every outcome through the returned future.
            if (!canExecute()) {
                logger.debug("Cannot execute sendMessage using AI");
                return CompletableFuture.failedFuture(new StudioAssistConfigUnavailableException());
            }

            StudioAssistConfig config = getConfig();

            validateAvailability(config);

            String systemIntervalFetchingStr = System.getProperty(SA_KATALON_AI_INTERVAL_FETCHING_ANSWER);
            String systemMaxFetchingTimesStr = System.getProperty(SA_KATALON_AI_MAX_FETCHING_TIMES);

            IChatAnswerLlmService chatLlmService = null;
            // Answer question
            if (config.getType() == LlmConfigType.GEN_AI) {
                // Condense when a condensingState is passed; isTokenRetry forces condensing after a token-limit failure
                List<StudioAssistChatItem> condensedConversation = conversation;
                // Condensing needs both a state and some history. The condensed list only replaces
                // the history given to the GenAI service; on any exception the original
                // conversation is used.
                if (condensingState != null && !conversation.isEmpty()) {
                    try {
                        StudioAssistConversation tempConversation = new StudioAssistConversation();
                        // The queue capacity equals the history size, so the copying constructor
                        // fits every item. Math.max keeps the capacity at least 1 because
                        // ArrayBlockingQueue rejects a capacity of 0.
                        tempConversation.setMessages(new ArrayBlockingQueue<>(
                                Math.max(1, conversation.size()), false, conversation));
                        tempConversation.setConversationId(conversationId);
                        condensedConversation = condensingManager.condenseConversationItems(
                                tempConversation, condensingState, config, isTokenRetry);
                    } catch (Exception e) {
                        logger.warn("Condensing failed for GenAI conversation {}; using full history",
                                conversationId, e);
                    }
                }
                // Only PromptType.AGENT maps to agent mode; every other prompt type answers in ASK
                // mode.
                chatLlmService = new StudioAssistChatAnswerGenAIService(
                        attachmentContextResolver,
                        conversationId,
                        promptType == PromptType.AGENT ? ChatMode.AGENT : ChatMode.ASK,
                        condensedConversation,
                        question,
                        availableTools,
                        profileSystemInstructions,
                        StringUtils.isNotBlank(systemIntervalFetchingStr) ? Integer.parseInt(systemIntervalFetchingStr) : GENAI_INTERVAL_FETCHING_ANSWER,
                        StringUtils.isNotBlank(systemMaxFetchingTimesStr) ? Integer.parseInt(systemMaxFetchingTimesStr) : GENAI_MAX_FETCHING_TIMES
                );
            } else {
                // Only the SYSTEM entries are used here; any USER entry buildPrompts produced is
                // dropped, and the conversation supplies the user turns instead. For CHATBOT a
                // custom template is evaluated with an empty variable list.
                MultiValuedMap<PromptRole, String> prompts = buildPrompts(promptType, List.of(), profileSystemInstructions);
                List<LlmMessage> messages = Stream.concat(
                        prompts.get(PromptRole.SYSTEM).stream().map(SystemMessage::of),
                        buildConversationMessages(conversationId, conversation, question, config, condensingState, isTokenRetry).stream()
                ).toList();

                chatLlmService = new StudioAssistChatAnswerService(
                    messages,
                    question,
                    availableTools
                );
            }

            // Inject E4 context dependencies into the chat service
            ContextInjectionFactory.inject(chatLlmService, eclipseContext);

            final IChatAnswerLlmService registeredService = chatLlmService;
            // Registered before execution starts, so cancelChatService can find the service while
            // it runs.
            llmChatServices.put(conversationId, registeredService);

            // handle maps success and every failure to a nested future so recovery branches can
            // return another asynchronous call (the retry). thenCompose(identity) then flattens it
            // into a single future of ResponseMessage.
            return chatLlmService.executeAsync()
                    .<CompletableFuture<ResponseMessage>>handle((result, throwable) -> {
                        if (throwable == null) {
                            return CompletableFuture.completedFuture(result);
                        }

                        // Handle cancelled as a success flow (not an error)
                        if (throwable instanceof CancellationException) {
                            return handleCancelledException(question);
                        }

                        // Unwrap CompletionException to examine the real error
                        final Throwable cause = unwrapCompletionException(throwable);

                        // Handle token limit retry
                        if (!isTokenRetry && cause instanceof StudioAssistLlmApiServerTokenExceededException && condensingState != null) {
                            return handleTokenExceededRetry(promptType, conversation, question,
                                availableTools, profileSystemInstructions, conversationId, condensingState, config);
                        }

                        // Handle timeout
                        if (cause instanceof TimeoutException) {
                            // A timeout completes normally with a FAILED answer message, so
                            // callers receive text to show instead of an exception.
                            return handleTimeoutError(question, conversationId, promptType);
                        }

                        // Let other exceptions propagate as failures
                        if (cause instanceof RuntimeException re) {
                            return CompletableFuture.failedFuture(re);
                        }
                        return CompletableFuture.failedFuture(new RuntimeException(cause));
                    })
                    .thenCompose(Function.identity())
                    .whenComplete((result, throwable) -> llmChatServices.remove(conversationId, registeredService));

        } catch (StudioAssistBaseException e) {
            logger.error("Failed to send message using AI", e);
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Cancellation is reported as a normal CANCELLED answer with an empty final answer. The
     * message id is copied from the question so the answer can be matched to it; with a null
     * question, as in an agent continuation, the id stays unset.
     */
    private CompletableFuture<ResponseMessage> handleCancelledException(ChatQuestionMessage question) {
        logger.info("Chat service was cancelled, returning cancelled message");
        StudioAssistChatAnswerMessage cancelledMessage = new StudioAssistChatAnswerMessage();
        if (question != null) {
            cancelledMessage.setMessageId(question.getMessageId());
        }
        cancelledMessage.setFinalAnswer("");
        cancelledMessage.setStatus(StudioAssistChatAnswerStatus.CANCELLED);
        return CompletableFuture.completedFuture(cancelledMessage);
    }

    /**
     * Re-enters sendMessageInternal with isTokenRetry true. That makes both answer paths force
     * condensing and stops a further retry.
     */
    private CompletableFuture<ResponseMessage> handleTokenExceededRetry(PromptType promptType,
            List<StudioAssistChatItem> conversation, ChatQuestionMessage question,
            Map<String, List<McpSchema.Tool>> availableTools, List<String> profileSystemInstructions,
            String conversationId, CondensingState condensingState, StudioAssistConfig config) {
        return sendMessageInternal(promptType, conversation, question, availableTools,
                profileSystemInstructions, conversationId, condensingState, true);
    }

    /**
     * Builds a FAILED answer with a fixed user-facing text and posts a tracking event
     * asynchronously. The mode is AGENT for PromptType.AGENT and ASK for everything else; the
     * question id is null when there is no question.
     */
    private CompletableFuture<ResponseMessage> handleTimeoutError(ChatQuestionMessage question,
            String conversationId, PromptType promptType) {
        logger.warn("Request timed out while generating answer for message");
        StudioAssistChatAnswerMessage timeoutMessage = new StudioAssistChatAnswerMessage();
        if (question != null) {
            timeoutMessage.setMessageId(question.getMessageId());
        }
        timeoutMessage.setFinalAnswer("The request has timed out. Please try again or check your network.");

        eventBroker.post(
            "STUDIOASSIST_TRACK_CHAT_ERROR",
            ChatErrorTrackingEvent.builder()
                .errorType(StudioAssistTrackingValueEnum.TIMEOUT_ERROR)
                .conversationId(conversationId)
                .questionId(question != null ? question.getMessageId() : null)
                .chatMode(promptType == PromptType.AGENT ? ChatMode.AGENT.name() : ChatMode.ASK.name())
                .build()
        );

        timeoutMessage.setStatus(StudioAssistChatAnswerStatus.FAILED);
        return CompletableFuture.completedFuture(timeoutMessage);
    }

    /**
     * Unwraps one level only, and only when a cause exists; a CompletionException without a cause
     * is returned as is.
     */
    private Throwable unwrapCompletionException(Throwable throwable) {
        if (throwable instanceof CompletionException && throwable.getCause() != null) {
            return throwable.getCause();
        }
        return throwable;
    }

    @Override
    public void removeAttachmentContextEntries(String conversationId, List<String> filePaths) {
        attachmentContextResolver.removeEntries(conversationId, filePaths);
    }

    @Override
    public void clearAttachmentContext(String conversationId) {
        attachmentContextResolver.clearRegistry(conversationId);
    }

    /**
     * Only requests cancellation; the entry stays in the map until the running future settles and
     * its whenComplete removes it. An unknown or already finished conversation is just logged.
     */
    @Override
    public void cancelChatService(String conversationId) {
        IChatAnswerLlmService service = llmChatServices.get(conversationId);
        if (service != null) {
            logger.debug("Cancelling chat service for conversation: {}", conversationId);
            service.cancel();
        } else {
            logger.debug("No active chat service found for conversation: {}", conversationId);
        }
    }

    /**
     * Returns the names of the template-variable enum constants whose support method accepts the
     * type, in declaration order. evaluatePromptTemplate compares variable names against this list
     * case-sensitively.
     */
    public List<String> getSupportedContextVariables(PromptType promptType) {

        return Arrays.stream(SupportedStringTemplateVariableName.values())
                .filter((variable) -> variable.support(promptType))
                .map(Enum::name)
                .toList();
    }

    /**
     * Splits the incoming messages by name: USER_INPUT contents are joined with the platform line
     * separator into one input, and REFERENCE_CONTEXT messages are kept as context. Messages with
     * any other name are dropped. GenAI receives one combined string; other configs receive system
     * prompts, then the reference messages, then the user prompt.
     */
    private String executePrompt(PromptType promptType, List<UserMessage> messages, StudioAssistConfig config) throws StudioAssistBaseException {

        String userInput = messages.stream()
                .filter(e -> StringUtils.equals(e.getName(), UserChatMessageName.USER_INPUT.getContent()))
                .map(UserMessage::getContent)
                .collect(Collectors.joining(System.lineSeparator()));

        List<UserMessage> referenceContexts = messages.stream()
                .filter(message -> StringUtils.equals(message.getName(), UserChatMessageName.REFERENCE_CONTEXT.getContent()))
                .toList();

        if (config.getType() == LlmConfigType.GEN_AI) {

            // Blank contexts normalize to an empty string but still count in the join. One blank
            // context gives an empty string (the input is sent alone); two give a blank-line
            // separator, which is non-empty, so the prefix wording is still added.
            String referenceContent = referenceContexts.stream()
                    .map(context -> normalizeReferenceContent(context.getContent()))
                    .collect(Collectors.joining("\n\n"));

            String contextualizedInput = buildContextualizedInput(referenceContent, userInput);

            IGenAiClient genAiClient = llmServiceFactory.createGenAiClient();

            try {

                // Any failure from the GenAI client is rethrown as StudioAssistException carrying
                // only the original message.
                return genAiClient.executePrompt(promptType, Map.of(USER_INPUT_PLACEHOLDER_VARIABLE, contextualizedInput));

            } catch (Exception e) {
                throw new StudioAssistException(e.getMessage());
            }
        }

        // The input becomes the userSelection variable. Without a custom template, buildPrompts
        // turns it into the "Based on the context above" user message; with one, the template is
        // evaluated with it.
        ArrayList<TemplateVariable> variables = new ArrayList<>();
        variables.add(new UserSelectionVariable(userInput));

        MultiValuedMap<PromptRole, String> prompts = buildPrompts(promptType, variables);

        ArrayList<LlmMessage> requestMessages = new ArrayList<>();
        requestMessages.addAll(
            prompts.get(PromptRole.SYSTEM).stream().map(SystemMessage::of).toList()
        );
        // Reference contexts sit between the system prompts and the user message, so "the context
        // above" in the user message refers to them.
        requestMessages.addAll(referenceContexts);
        requestMessages.addAll(prompts.get(PromptRole.USER).stream().map(UserMessage::of).toList());

        ILlmService llmService = llmServiceFactory.createLlmService(config);

        CompletionOptions completionOptions = CompletionOptions.builder().build();
        AssistantMessage assistantMessage = llmService.getChatCompletions(requestMessages, completionOptions);
        
        return assistantMessage.getContent();
    }

    private MultiValuedMap<PromptRole, String> buildPrompts(PromptType promptType, List<TemplateVariable> variables) {
        return buildPrompts(promptType, variables, List.of());
    }

    /**
     * Returns prompt text grouped by role. CHATBOT and AGENT return early with SYSTEM entries
     * only. CODE_GENERATE, CODE_EXPLAIN and FAILURE_ANALYSIS fall through to the shared tail: a
     * saved custom template becomes the single USER entry and replaces every built-in system
     * prompt, otherwise the built-ins become SYSTEM entries and a userSelection variable, if
     * present, becomes the USER entry. Any other type yields an empty map.
     */
    private MultiValuedMap<PromptRole, String> buildPrompts(PromptType promptType, List<TemplateVariable> variables, List<String> profileSystemInstructions) {

        var result = new ArrayListValuedHashMap<PromptRole, String>();

        var defaultSystemPrompt = new ArrayList<String>();

        String customPromptTemplate = null;

        switch (promptType) {
            case CHATBOT:
                try {
                    customPromptTemplate = preferences.getSavedCustomPrompt(PromptType.CHATBOT);
                } catch (StudioAssistBaseException e) {
                    logger.warn(e.getMessage(), e);
                }

                if (StringUtils.isNotBlank(customPromptTemplate)) {
                    // The CHATBOT template is evaluated with every variable as passed; unlike
                    // evaluatePromptTemplate, no variable is marked unusable first.
                    var customPrompt = templateEngine.evaluate(customPromptTemplate, variables);
                    result.put(PromptRole.SYSTEM, customPrompt);

                } else {

                    result.put(PromptRole.SYSTEM, getDefaultPromptContentTemplate(PromptType.CHATBOT));

                }

                return result;
            case AGENT:
                // Profile-supplied system instructions take precedence over the preference template.
                boolean hasSystemInstructionOverride = profileSystemInstructions != null
                        && profileSystemInstructions.stream().anyMatch(StringUtils::isNotBlank);
                // Each non-blank instruction is trimmed and becomes its own SYSTEM entry, in list
                // order, ahead of everything else added for AGENT.
                if (profileSystemInstructions != null) {
                    profileSystemInstructions.stream()
                            .filter(StringUtils::isNotBlank)
                            .map(String::trim)
                            .forEach(instruction -> result.put(PromptRole.SYSTEM, instruction));
                }

                if (!hasSystemInstructionOverride) {
                    try {
                        customPromptTemplate = preferences.getSavedCustomPrompt(PromptType.AGENT);
                    } catch (StudioAssistBaseException e) {
                        logger.warn(e.getMessage(), e);
                    }

                    if (StringUtils.isNotBlank(customPromptTemplate)) {
                        var customPrompt = templateEngine.evaluate(customPromptTemplate, variables);
                        result.put(PromptRole.SYSTEM, customPrompt);
                    } else {
                        result.put(PromptRole.SYSTEM, getDefaultPromptContentTemplate(PromptType.AGENT));
                    }
                }

                // Groovy import-disambiguation matrix is a generic coding rule: keep it for any profile.
                result.put(PromptRole.SYSTEM, "## Groovy code rules\nApply these rules whenever you generate or modify Groovy code for Katalon Studio.\n\n### Imports\n1. Determine the minimal set of imports the final script actually references.\n2. Never duplicate an import. Never include an unused import \u2014 this also applies to the canonical Katalon imports listed below; include them only if referenced.\n3. Order: all `static` imports first, sorted alphabetically. Then a single blank line. Then all regular imports, also sorted alphabetically.\n4. If reference context already contains an import you need, do not re-emit it.\n\n### Import disambiguation\nThe following Katalon classes have inconsistent casing or non-obvious aliases \u2014 use these exact spellings whenever the script references them. Do NOT include any of these unless actually referenced in the final script.\n\n  static  com.evvania.katalon.core.checkpoint.CheckpointFactory.findCheckpoint\n  static  com.evvania.katalon.core.testcase.TestCaseFactory.findTestCase\n  static  com.evvania.katalon.core.testdata.TestDataFactory.findTestData\n  static  com.evvania.katalon.core.testobject.ObjectRepository.findTestObject\n  static  com.evvania.katalon.core.testobject.ObjectRepository.findWindowsObject\n          com.evvania.katalon.core.checkpoint.Checkpoint\n          com.evvania.katalon.core.cucumber.keyword.CucumberBuiltinKeywords as CucumberKW   // \"Builtin\" (lowercase i)\n          com.evvania.katalon.core.mobile.keyword.MobileBuiltInKeywords as Mobile           // \"BuiltIn\" (capital I)\n          com.evvania.katalon.core.model.FailureHandling\n          com.evvania.katalon.core.testcase.TestCase\n          com.evvania.katalon.core.testdata.TestData\n          com.evvania.katalon.core.testng.keyword.TestNGBuiltinKeywords as TestNGKW         // \"Builtin\" (lowercase i)\n          com.evvania.katalon.core.testobject.TestObject\n          com.evvania.katalon.core.webservice.keyword.WSBuiltInKeywords as WS               // \"BuiltIn\" (capital I)\n          com.evvania.katalon.core.webui.keyword.WebUiBuiltInKeywords as WebUI              // \"BuiltIn\" (capital I)\n          com.evvania.katalon.core.windows.keyword.WindowsBuiltinKeywords as Windows        // \"Builtin\" (lowercase i)\n          internal.GlobalVariable\n\n### Example\n\nGood (only referenced imports, sorted, static-first, blank line between groups):\n  import static com.evvania.katalon.core.testobject.ObjectRepository.findTestObject\n\n  import com.evvania.katalon.core.webui.keyword.WebUiBuiltInKeywords as WebUI\n\nBad (alphabetization broken, unused import, static after regular):\n  import com.evvania.katalon.core.model.FailureHandling\n  import com.evvania.katalon.core.testcase.TestCase   // unused in script\n  import com.evvania.katalon.core.webui.keyword.WebUiBuiltInKeywords as WebUI\n  import static com.evvania.katalon.core.testobject.ObjectRepository.findTestObject  // static must come first\n");
                return result;
            case CODE_GENERATE:
                try {
                    customPromptTemplate = preferences.getSavedCustomPrompt(PromptType.CODE_GENERATE);
                } catch (StudioAssistBaseException e) {
                    logger.warn(e.getMessage(), e);
                }

                // Lacks the userSelection placeholder that the getDefaultPromptContentTemplate
                // text ends with; the user's request is added as a separate USER entry in the
                // shared tail.
                defaultSystemPrompt
                        .add("You are an expert code generation tool. Your primary task is to write a script based on the user's requirement.\n" +
                        "**Prior to receiving the user's specific request, you will be provided with relevant codebase context. It is imperative that you thoroughly analyze and consult this codebase context to inform and guide your script generation, ensuring the most appropriate and effective code is produced.**\n" +
                        "Ensure you adhere to the following rules for script generation:\n" +
                        "                1. Prioritize to use Katalon Studio keywords\n" +
                        "                2. May allow to import some libraries\n" +
                        "                3. Use the findTestObject keyword inline rather than creating a separate test object\n" +
                        "                4. Do not use code blocks\n" +
                        "                5. When implementing custom keyword, generate as the following format: CustomKeywords.'<custom keyword name>'(<parameters>)\n" +
                        "                6. Do not generate methods or functions if the requirement does not ask for, explain each line of code as follows:\n" +
                        "                   // <Only explain the keyword purpose>\n" +
                        "                   <Your generated keyword>\n" +
                        "                7. Only generate functions when requirement asks to create new `keyword`, `method` or `function`, remember to generate Javadoc for that function as follows:\n" +
                        "                   /*\n" +
                        "                    *  <Purpose of the method or keyword>\n" +
                        "                    *\n" +
                        "                    *  @param <first param name> <Explanation of the first param>\n" +
                        "                    *  @param <second param name> <Explanation of the second param>\n" +
                        "                    *  @return <Explanation of the returned value, if no return value, do not generate this line>\n" +
                        "                    */\n" +
                        "                8. If creating new `keyword`, use `@Keyword` annotation as follows:\n" +
                        "                    @Keyword\n" +
                        "                    def <keyword name>(<parameters>) {\n" +
                        "                        <content of the method>\n" +
                        "                    }\n" +
                        "                9. Use Groovy 3 syntax by default unless the user specifically mentions a different version\n" +
                        "                10. Avoid using Groovy 4 or Selenium 4 specific features that are not compatible with Katalon Studio\n" +
                        "                11. Smart Import Handling: CRITICAL - Carefully check if a reference context with existing imports is provided:\n" +
                        "                    * If the reference context contains import statements that cover the classes/keywords you need, DO NOT regenerate those imports. Only generate the executable code.\n" +
                        "                    * If the reference context does NOT contain the necessary import statements, you MUST add the required imports at the beginning of your output.\n" +
                        "                    * Never duplicate imports that already exist in the reference context.\n");
                // This formatting rule is a second SYSTEM entry, shared word for word with
                // CODE_EXPLAIN.
                defaultSystemPrompt.add("- Do not format any part of your response as markdown.\n" + "- Before you finish, double check your result to make sure that they meet the rules\n");
                break;
            case CODE_EXPLAIN:
                try {
                    customPromptTemplate = preferences.getSavedCustomPrompt(PromptType.CODE_EXPLAIN);
                } catch (StudioAssistBaseException e) {
                    logger.warn(e.getMessage(), e);
                }

                defaultSystemPrompt.add(LLMModelDefaultPrompt.EXPLAIN_CODE_PROMPT);
                defaultSystemPrompt.add("- Do not format any part of your response as markdown.\n" + "- Before you finish, double check your result to make sure that they meet the rules\n");
                break;
            case FAILURE_ANALYSIS:
                try {
                    customPromptTemplate = preferences.getSavedCustomPrompt(PromptType.FAILURE_ANALYSIS);
                } catch (StudioAssistBaseException e) {
                    logger.warn(e.getMessage(), e);
                }

                defaultSystemPrompt
                        .add("You are an expert Root Cause Analysis (RCA) assistant. Your task is to analyze failure logs and provided context to identify the fail reason, its impact, and a concise suggested fix.\n"
                                + "You will be provided with the executed test entity with failed log records of Katalon Studio test execution.\n"
                                + "If the provided context is Test Suite, you will be provided with two types of context:\n"
                                + "\n"
                                + "1. Suite Context: Metadata about the failed test suite (name, statistics, execution context)\n"
                                + "2. Failed Test Cases Context: Only the test cases that failed (status FAILED or ERROR)\n"
                                + "\n"
                                + "Your task is to analyze the failed test cases and provide a comprehensive summary.\n"
                                + "\n"
                                + "Analysis Guidelines:\n"
                                + "- Group failures by logical categories (e.g., application issues, test code problems, environment issues, data issues)\n"
                                + "- Adapt categories based on the actual failures provided\n"
                                + "- Use simple, business-friendly language suitable for both QE managers and non-technical stakeholders\n"
                                + "- Focus only on WHY tests failed, not how to fix them\n"
                                + "\n"
                                + "Response Format Rules:\n"
                                + "- For ≤10 failures (ERROR and FAILED): Provide a single comprehensive sentence explaining what went wrong\n"
                                + "- For >10 failures (ERROR and FAILED): Provide a categorized breakdown with counts and brief descriptions\n"
                                + "\n"
                                + "Examples:\n"
                                + "\n"
                                + "≤10 failures:\n"
                                + "Input: \"3 failures: NullPointerException on login, StepFailedException on 'Make Appointment' button, MissingMethodException on verifyTitle()\"\n"
                                + "Output: \"Test suite failed because the application's login functionality and 'Make Appointment' button are either missing or can't be interacted with, plus there's a bug in the test code using the wrong method to check the page title.\"\n"
                                + "\n"
                                + ">10 failures:\n"
                                + "Input: \"150 failures: 90 NullPointerException, 40 StepFailedException, 20 MissingMethodException\"\n"
                                + "Output: \"Test suite failed with 150 total failures:\n"
                                + "- 130 application issues (90 missing elements causing NullPointerException, 40 interaction failures)\n"
                                + "- 20 test code bugs (wrong methods used in assertions)\"\n"
                                + "\n"
                                + "Focus on business impact and technical root causes, avoiding implementation details.\n"
                                + "\n"
                                + "Failure Category Classification:\n"
                                + "For each analyzed test case (or the overall test suite), assign EXACTLY ONE category from this fixed list that best describes the root cause:\n"
                                + "- \"Application Under Test (AUT) Issue\" — Functional or UI issues in the application being tested\n"
                                + "- \"Test Script Issue\" — Runtime errors, element not found, assertion failures, test code bugs\n"
                                + "- \"Test Data Issue\" — Incorrect, missing, or invalid test data\n"
                                + "- \"Automation Issue\" — Framework, libraries, or tooling problems\n"
                                + "- \"Integration Issue\" — Components or systems not working together\n"
                                + "- \"Configuration Issue\" — Incorrect tool setup or parameters\n"
                                + "- \"Environment Issue\" — Test environment instability or unavailability\n"
                                + "- \"Others\" — Use when none of the above applies or uncertainty is high\n"
                                + "Always provide \"Others\" as a fallback when the category is unclear. The category MUST be exactly one of the 8 values above (no custom values).\n");
                break;
            // Returning here skips the shared tail, so callers get empty SYSTEM and USER
            // collections.
            default:
                return result;
        }

        // A custom template goes as a USER message and the built-in system prompts are not sent at
        // all.
        if (StringUtils.isNotBlank(customPromptTemplate)) {
            var customPrompt = evaluatePromptTemplate(promptType, customPromptTemplate, variables);
            result.put(PromptRole.USER, customPrompt);
        } else {
            defaultSystemPrompt.forEach(e -> result.put(PromptRole.SYSTEM, e));
            // The name match ignores case. Example: a variable named userSelection with value
            // "click login" yields the USER entry "Based on the context above, fulfill the
            // following user request: \n click login". Without such a variable, as in
            // executeFailureAnalysis, no USER entry is added here.
            variables.stream()
                     .filter((variable) ->
                         variable.getName().equalsIgnoreCase(SupportedStringTemplateVariableName.userSelection.name()))
                     .findAny()
                     .ifPresent(variable ->
                        result.put(
                            PromptRole.USER,
                            String.format("Based on the context above, fulfill the following user request: \n %s", variable.getValue())
                        )
                     );
        }

        return result;
    }
    
    /**
     * Marks every variable not supported for the type as unusable, then evaluates. The flag is set
     * on the caller's own variable objects, so it stays set after this call.
     */
    private String evaluatePromptTemplate(PromptType promptType, String template, List<TemplateVariable> variableList) {
        List<String> supportedVariables = getSupportedContextVariables(promptType);

        if (supportedVariables  == null) return template;

        for (TemplateVariable variable: variableList) {

            if (!supportedVariables.contains(variable.getName())) {
                variable.setUsable(false);
            }
        }

        return templateEngine.evaluate(template, variableList);
    }

    /**
     * Normalizes reference context content by removing redundant whitespace and empty lines.
     *
     * @param content The raw reference context content
     * @return Normalized content with reduced whitespace
     */
    private String normalizeReferenceContent(String content) {
        if (StringUtils.isBlank(content)) {
            return "";
        }

        // Order matters. CRLF is replaced before lone CR, so one CRLF yields one newline, not two.
        // Runs of 3+ newlines become a blank line, spaces and tabs at line ends and line starts
        // are removed, and runs of 3+ spaces become one (two spaces stay). Example:
        // "a\r\n\r\n\r\n\r\nb   c" becomes "a\n\n\n\nb   c", then "a\n\nb   c", then "a\n\nb c".
        return content
            .replaceAll("\\r\\n", "\n")
            .replaceAll("\\r", "\n")
            .replaceAll("\\n{3,}", "\n\n")
            .replaceAll("[ \\t]+\\n", "\n")
            .replaceAll("\\n[ \\t]+", "\n")
            .replaceAll(" {3,}", " ")
            .trim();
    }
    /**
     * Expects a non-null reference string; only an empty one skips the prefix. Otherwise the
     * result is the reference, the platform line separator, and the same "Based on the context
     * above" wording buildPrompts uses.
     */
    private String buildContextualizedInput(String referenceContent, String userInput) {

        if (referenceContent.isEmpty()) {
            return userInput;
        }

        return String.join(
            System.lineSeparator(),
            referenceContent,
            String.format("Based on the context above, fulfill the following user request: \n %s", userInput)
        );
    }
    
    /**
     * Builds the user and assistant turns for a non-GenAI chat in this order: history (condensed,
     * or expanded pair by pair), the current agent pair's reference contexts, resolved attachments
     * for the question, the question, and finally the current agent pair's response. When the
     * effective question is missing or blank, only the history is returned.
     */
    private List<LlmMessage> buildConversationMessages(String conversationId, List<StudioAssistChatItem> conversation,
                                                      ChatQuestionMessage question,
                                                      StudioAssistConfig config,
                                                      CondensingState condensingState,
                                                      boolean forceCondense) {
        var messages = new ArrayList<LlmMessage>();
        var uploadedAttachments = new HashMap<String, StudioAssistChatAttachment>();

        // Agent mode: when no question is given, the trailing StudioAssistChatPair in conversation is the current pair.
        // Its user turn is placed right before its response in the message sequence.
        final StudioAssistChatPair agentCurrentPair = extractAgentCurrentPair(question, conversation);

        // History items exclude the agentCurrentPair (which sits at the end of 'conversation')
        final List<StudioAssistChatItem> historyItems = (agentCurrentPair != null)
                ? conversation.subList(0, conversation.size() - 1)
                : conversation;

        boolean usedCondensedHistory = false;
        // Condensing needs a state, an injected manager and some history. On failure nothing from
        // the hook has been added to messages, so the fallback starts from an empty list.
        if (condensingState != null && condensingManager != null && !historyItems.isEmpty()) {
            try {
                StudioAssistConversation tempConversation = new StudioAssistConversation();
                tempConversation.setMessages(new ArrayBlockingQueue<>(
                        Math.max(1, historyItems.size()), false, historyItems));
                tempConversation.setConversationId(conversationId);

                List<LlmMessage> condensedHistory = condensingManager.onPreTurn(
                        tempConversation, condensingState, config, forceCondense);
                messages.addAll(condensedHistory);
                usedCondensedHistory = true;
            } catch (Exception e) {
                logger.warn("Condensing hook failed for conversation {}; falling back to standard history",
                        conversationId, e);
            }
        }

        if (!usedCondensedHistory) {
            // The expanded history fills uploadedAttachments, so each attachment version is sent
            // once, on the first pair that carries it.
            appendHistoryMessages(messages, historyItems, uploadedAttachments);
        }

        // Resolve effective question: agent mode uses the current pair's request
        final ChatQuestionMessage effectiveQuestion = (agentCurrentPair != null)
                ? agentCurrentPair.getRequest()
                : question;

        // A blank question also drops the current pair's reference contexts, attachments and
        // response, not just the question.
        if (effectiveQuestion == null || StringUtils.isBlank(effectiveQuestion.getContent())) {
            return messages;
        }

        // Agent mode: inject current pair reference contexts after history, before the user question.
        messages.addAll(mapReferenceContextsToLlmMessages(
                agentCurrentPair != null ? agentCurrentPair.getReferenceContexts() : null));

        // The resolver is given the history so it can choose, per attachment, between embedding it
        // again and pointing back to an earlier turn.
        List<ResolvedAttachment> resolvedAttachments = attachmentContextResolver.resolveAttachments(
                conversationId,
                effectiveQuestion.getAttachments(),
                historyItems,
                config);
        messages.addAll(mapResolvedAttachmentToLlmMessages(resolvedAttachments));
        // Add the current question
        messages.addAll(mapToLlmMessages(effectiveQuestion));

        // Agent mode: append the response of the current pair (tool calls and final answer).
        if (agentCurrentPair != null) {
            // The response goes after the question so the model sees the tool calls and any
            // partial answer already produced in this turn.
            messages.addAll(mapToLlmMessages(agentCurrentPair.getResponse()));
        }

        return messages;
    }

    /**
     * Returns the last conversation item as the Agent current pair when no question is given and that item
     * is a StudioAssistChatPair, or null otherwise.
     */
    private StudioAssistChatPair extractAgentCurrentPair(ChatQuestionMessage question, List<StudioAssistChatItem> conversation) {
        // Only a call with no question can continue an agent turn, and only when the last item is
        // a chat pair; any other trailing item gives null and normal handling.
        if (question == null && !conversation.isEmpty()) {
            StudioAssistChatItem lastItem = conversation.get(conversation.size() - 1);
            return (lastItem instanceof StudioAssistChatPair pair) ? pair : null;
        }
        return null;
    }

    /**
     * Expands each chat pair into new attachments, reference contexts, request and response;
     * non-pair items add nothing. uploadedAttachments is read and extended across pairs, so an
     * attachment already sent under the same key is not repeated in later pairs.
     */
    private void appendHistoryMessages(List<LlmMessage> messages,
                                       List<StudioAssistChatItem> historyItems,
                                       Map<String, StudioAssistChatAttachment> uploadedAttachments) {
        for (StudioAssistChatItem item: historyItems) {
            if (item instanceof StudioAssistChatPair pair) {
                var newAttachments = mapNewAttachments(pair.getRequest().getAttachments(), uploadedAttachments);
                messages.addAll(newAttachments.getLeft());
                uploadedAttachments.putAll(newAttachments.getRight());

                messages.addAll(mapReferenceContextsToLlmMessages(pair.getReferenceContexts()));
                messages.addAll(mapToLlmMessages(pair.getRequest()));
                messages.addAll(mapToLlmMessages(pair.getResponse()));
            }
        }
    }

    private List<LlmMessage> mapReferenceContextsToLlmMessages(List<StudioAssistChatReferenceContextMessage> referenceContexts) {
        // Null and empty both map to no messages, so callers can pass a missing list directly.
        if (referenceContexts == null || referenceContexts.isEmpty()) return List.of();

        return referenceContexts.stream()
                .flatMap(refCtx -> mapToLlmMessages(refCtx).stream())
                .toList();
    }

    /**
     * Maps each resolver decision to messages: full embed and SKIP_REFERENCE both send the
     * attachment itself, a pointer adds a short text hint naming the file and turn, and ERROR adds
     * nothing. This is an arrow switch statement, so an action without a case is silently skipped.
     */
    private List<LlmMessage> mapResolvedAttachmentToLlmMessages(List<ResolvedAttachment> resolvedAttachments) {
        var messages = new ArrayList<LlmMessage>();

        for (ResolvedAttachment resolved : resolvedAttachments) {
            switch (resolved.action()) {
                case EMBED_FULL_CONTENT, SKIP_REFERENCE ->
                        messages.addAll(mapToLlmMessages(resolved.attachment()));
                case POINTER_FILE_REFERENCE_AT_TURN_INDEX -> {
                    var entry = resolved.contextEntry();
                    if (entry == null) {
                        logger.warn("POINTER_FILE_REFERENCE_AT_TURN_INDEX action should have non-null contextEntry for [{}]",
                                resolved.attachment().getFilePath());
                    }
                    // The stored turn index is shown plus one: an index of 2 gives "turn [3]". A
                    // missing entry is treated as index 0, so the hint names turn 1.
                    int embeddedAtTurn = (entry != null ? entry.getLastResolvedTurnIndex() : 0) + 1;
                    var hint = String.format("User re-focused on [%s]; refer to its content provided earlier in this conversation at turn [%d]",
                            resolved.attachment().getFilePath(), embeddedAtTurn);
                    messages.add(UserMessage.of(hint, UserChatMessageName.REFERENCE_CONTEXT.getContent()));
                }
                case ERROR -> logger.warn("Attachment resolution failed for [{}], skipping",
                        resolved.attachment().getFilePath());
            }
        }

        return messages;
    }

    private Pair<List<LlmMessage>, Map<String, StudioAssistChatAttachment>> mapNewAttachments(List<StudioAssistChatAttachment> attachments, Map<String, StudioAssistChatAttachment> uploadedAttachments) {
        // The key is the file path alone, or the path plus "@" and the modification time in epoch
        // milliseconds. Example: x.groovy saved at 5000 ms and again at 6000 ms gives
        // "x.groovy@5000" and "x.groovy@6000", so the changed file is sent again.
        Function<StudioAssistChatAttachment, String> uploadedSearchKey = attachment -> {
            Date dateModified = attachment.getDateModified();

            // An attachment without a modification date is keyed by its file path alone.
            return dateModified == null
                    ? attachment.getFilePath()
                    : attachment.getFilePath() + "@" + dateModified.toInstant().toEpochMilli();
        };

        // Filtering checks only keys from earlier pairs, so two attachments with the same key in
        // one request both produce messages.
        var unuploadedAttachments = attachments.stream()
                .filter((attachment -> !uploadedAttachments.containsKey(uploadedSearchKey.apply(attachment))))
                .toList();

        var messages = unuploadedAttachments.stream()
                .flatMap(attachment -> mapToLlmMessages(attachment).stream())
                .toList();

        // Two attachments with the same key in one request keep the first one in the map.
        var uploadedAttachmentsMap = unuploadedAttachments.stream()
                .collect(Collectors.toMap(uploadedSearchKey, Function.identity(), (first, second) -> first));

        return Pair.of(messages, uploadedAttachmentsMap);
    }

    /**
     * Image and inline-file attachments become composite user messages; any other attachment is
     * sent as text from buildContextContent. All of them are named REFERENCE_CONTEXT.
     */
    private List<LlmMessage> mapToLlmMessages(StudioAssistChatAttachment attachment) {
        if (attachment instanceof ImageChatAttachment) {
            ImageChatAttachment imageAttachment = (ImageChatAttachment) attachment;

            return mapToLlmMessages(imageAttachment);

        } else if (attachment instanceof InlineFileChatAttachment) {
            InlineFileChatAttachment fileAttachment = (InlineFileChatAttachment) attachment;

            return mapToLlmMessages(fileAttachment);
        }

        return List.of(UserMessage.of(attachment.buildContextContent(), UserChatMessageName.REFERENCE_CONTEXT.getContent()));
    }

    /**
     * The message names set here tell reference material apart from the user's own input, the same
     * names the public executePrompt splits on.
     */
    private List<LlmMessage> mapToLlmMessages(StudioAssistChatReferenceContextMessage reference) {
        return List.of(UserMessage.of(reference.getContent(), UserChatMessageName.REFERENCE_CONTEXT.getContent()));
    }

    private List<LlmMessage> mapToLlmMessages(ChatQuestionMessage question) {
        return List.of(UserMessage.of(question.getContent(), UserChatMessageName.USER_INPUT.getContent()));
    }

    /**
     * A null response adds nothing. A response of any type not handled here throws
     * IllegalArgumentException; nothing in buildConversationMessages or sendMessageInternal
     * catches it, so it reaches the caller directly.
     */
    private List<LlmMessage> mapToLlmMessages(ResponseMessage response) {
        if (response == null) return List.of();

        if (response instanceof StudioAssistChatAnswerMessage) {
            StudioAssistChatAnswerMessage answer = (StudioAssistChatAnswerMessage) response;

            return mapToLlmMessages(answer);

        } else if (response instanceof AgentMessage) {
            AgentMessage agentMessage = (AgentMessage) response;

            return mapToLlmMessages(agentMessage);
            
        } else if (response instanceof ChatResponseMessage) {
            ChatResponseMessage chatMessage = (ChatResponseMessage) response;

            return mapToLlmMessages(chatMessage);
        }

        throw new IllegalArgumentException("Unsupported response message type: " + response.getClass().getName());
    }

    private List<LlmMessage> mapToLlmMessages(ChatResponseMessage chatMessage) {
        if (chatMessage == null) return List.of();
        if (StringUtils.isBlank(chatMessage.getContent())) return List.of();

        return List.of(AssistantMessage.of(chatMessage.getContent()));
    }

    /**
     * Tool calls and the final answer become separate assistant messages, tool calls first.
     * Example: two tool calls plus a final answer "Done" give [assistant(two calls),
     * assistant("Done")]; with neither, nothing is added.
     */
    private List<LlmMessage> mapToLlmMessages(AgentMessage agentMessage) {
        List<ToolCall> toolCalls = agentMessage.getToolCalls().stream()
                .map(ToolCallMessage::toToolCall)
                .toList();

        StudioAssistChatAnswerMessage answer = agentMessage.getFinalAnswer();

        if (answer == null && toolCalls.isEmpty()) return List.of();
        if (answer == null) return List.of(AssistantMessage.of(toolCalls));
        if (toolCalls.isEmpty()) return List.of(AssistantMessage.of(answer.getFinalAnswer()));

        return List.of(
            AssistantMessage.of(toolCalls),
            AssistantMessage.of(answer.getFinalAnswer())
        );
    }

    /**
     * Null or empty answers add no turn, so a cancelled answer with an empty final answer leaves
     * no trace in history.
     */
    private List<LlmMessage> mapToLlmMessages(StudioAssistChatAnswerMessage answer) {
        if (answer.getFinalAnswer() != null && !answer.getFinalAnswer().isEmpty()) {
            return List.of(AssistantMessage.of(answer.getFinalAnswer()));
        }

        return List.of();
    }

    /**
     * Wraps the inline image in a composite user message named REFERENCE_CONTEXT so it is treated
     * as context, not as the question.
     */
    private List<LlmMessage> mapToLlmMessages(ImageChatAttachment attachment) {
        InlineImageInput imageInput = attachment.getImageInput();

        CompositeUserMessage compositeMessage = CompositeUserMessage.builder()
                .name(UserChatMessageName.REFERENCE_CONTEXT.getContent())
                .addInlineImageInput(imageInput)
                .build();

        return List.of(compositeMessage);
    }

    private List<LlmMessage> mapToLlmMessages(InlineFileChatAttachment attachment) {
        InlineFileInput fileInput = attachment.getFileInput();

        CompositeUserMessage compositeMessage = CompositeUserMessage.builder()
                .name(UserChatMessageName.REFERENCE_CONTEXT.getContent())
                .addInlineFileInput(fileInput)
                .build();

        return List.of(compositeMessage);
    }

    /**
     * Decides in order. Personal-key configs pass at once. A null or NONE config returns false
     * without throwing. A GEN_AI config in console mode passes without checks. Every other case
     * must pass the SSO and policy checks, which throw on failure; on success the stored config is
     * replaced by a new GenAIConfig, whatever its previous type was.
     */
    public boolean validateAvailability(StudioAssistConfig config) throws StudioAssistConfigException, StudioAssistAvailabilityException {

        if (isPersonalApiKeyConfig(config)) {
            return true;
        }

        if (config == null || config.getType() == LlmConfigType.NONE) {
            return false;
        }

        // For CLI runs, skip GenAI availability validation when a GenAI config exists.
        if (ApplicationRunningMode.get() == RunningMode.CONSOLE && config.getType() == LlmConfigType.GEN_AI) {
            return true;
        }

        // The save happens only after the checks pass, so a thrown exception leaves the stored
        // config unchanged.
        validateGenAiAvailability();
        preferences.saveConfig(new GenAIConfig());
        return true;
    }

    /**
     * These five types count as personal-key configs and skip every login and policy check.
     */
    private boolean isPersonalApiKeyConfig(StudioAssistConfig config) {
        if (config == null) {
            return false;
        }

        LlmConfigType configType = config.getType();

        return configType == LlmConfigType.OPENAI
                || configType == LlmConfigType.AZURE_OPENAI
                || configType == LlmConfigType.GEMINI
                || configType == LlmConfigType.OPENAI_COMPATIBLE
                || configType == LlmConfigType.AWS_BEDROCK;
    }

    /**
     * Checks SSO first and session policy second. Only the AI_DISABLED policy blocks; any other
     * policy value allows use.
     */
    private void validateGenAiAvailability() throws StudioAssistConfigUnavailableException, StudioAssistDisabledException {
        // GenAI requires SSO login
        boolean isSsoLogin = ApplicationInfo.getLoginMethod().equals(LoginMethod.SSO);
        if (!isSsoLogin) {
            throw new StudioAssistConfigUnavailableException();
        }

        AiConfigPolicyType policyType = sessionController.getAiConfigPolicy().getAiConfigPolicyType();
        boolean isAiEnabled = policyType != AiConfigPolicyType.AI_DISABLED;

        if (!isAiEnabled) throw new StudioAssistDisabledException("AI setting is disabled");
    }

    /**
     * Counts code generation and code explanation separately. The profile is saved for every type,
     * including those whose counters are not changed.
     */
    private void updateExecutePromptUsageForCurrentProfile(PromptType promptType) {
        UserProfile currentProfile = UserProfileHelper.getCurrentProfile();
        switch (promptType) {
        case CODE_GENERATE: {
            int numberOfGenerateCodeUsed = currentProfile.getNumberOfTimeGenerateCodeUsed();
            int newNumberOfGenerateCodeUsed = numberOfGenerateCodeUsed + 1;
            currentProfile.setNumberOfTimeGenerateCodeUsed(newNumberOfGenerateCodeUsed);
            break;
        }
        case CODE_EXPLAIN: {
            int numberOfExplainCodeUsed = currentProfile.getNumberOfTimeExplainCodeUsed();
            int newNumberOfExplainCodeUsed = numberOfExplainCodeUsed + 1;
            currentProfile.setNumberOfTimeExplainCodeUsed(newNumberOfExplainCodeUsed);
            break;
        }
        default:
            break;
        }
        UserProfileHelper.saveProfile(currentProfile);
    }

    /**
     * Sent synchronously under the key "number", so listeners run before the prompt is executed.
     */
    private void shouldShowFeedbackDialogAfterExecuted(PromptType promptType, int number) {
        Map<String, Object> data = new HashMap<>();
        data.put("number", number);
        eventBroker.send("ON_EXECUTE_PROMPT", data);
    }
    
    /**
     * Retrieves and formats conversation pairs for tracking data collection.
     */
    private String getConversationContentForTracking(StudioAssistConversation conversation) {
        // Extract only the conversation pairs from the chat history and format the content.
        List<String> formattedConversationPairs = formatConversationPairs(conversation);

        // Build final content within size limit and combine conversation pairs into final tracking content, taking from most recent backwards.
        return buildSizeLimitedConversationContent(formattedConversationPairs, MAX_CONVERSATION_PAYLOAD_SIZE_BYTES);
    }
    
    /**
     * Extract conversation pairs from the conversation and returns them as a list.
     *
     * @param conversation The conversation instance to extract pairs from
     * @return List of StudioAssistChatPair objects in the order they appear in the conversation
     */
    private List<StudioAssistChatPair> extractConversationPairs(StudioAssistConversation conversation) {
        // A null conversation, or one with an empty queue, gives an empty immutable list.
        if (conversation == null) {
            return Collections.emptyList();
        }
        
        // Copy the message queue to an array snapshot before iterating.
        ArrayBlockingQueue<StudioAssistChatItem> chatHistory = conversation.getMessages();
        if (chatHistory.isEmpty()) {
            return Collections.emptyList();
        }
        // toArray on ArrayBlockingQueue copies under the queue's lock, so the loop sees a
        // consistent set of items even if the queue changes.
        StudioAssistChatItem[] snapshot = chatHistory.toArray(new StudioAssistChatItem[chatHistory.size()]);
        List<StudioAssistChatPair> rawConversationPairs = new ArrayList<>(snapshot.length);
        try {
            for (StudioAssistChatItem item : snapshot) {
                if (item instanceof StudioAssistChatPair pair) {
                    rawConversationPairs.add(pair);
                }
            }
            return rawConversationPairs;
        } finally {
            // Clears the array's references once the pairs are copied; the returned list keeps its
            // own references, so the result is unaffected.
            Arrays.fill(snapshot, null);
        }
    }
    
    /**
     * Processes raw conversation messages into formatted conversation pairs.
     * This method extracts and formats conversation messages, pairing questions with responses.
     *
     * @param conversation The conversation instance containing conversation messages
     * @return List of formatted conversation pairs in "Q: question\nA: answer" format, empty list if no valid pairs
     */
    private List<String> formatConversationPairs(StudioAssistConversation conversation) {
        List<StudioAssistChatPair> validPairs = extractValidConversationPairs(conversation);
        return convertPairsToFormattedStrings(validPairs);
    }

    /**
     * Extracts and filters valid conversation pairs from raw conversation messages.
     *
     * @param conversation The conversation instance containing conversation messages
     * @return List of valid conversation pairs ready for content building
     */
    private List<StudioAssistChatPair> extractValidConversationPairs(StudioAssistConversation conversation) {
        // Validity is decided by each pair's isValidForConversationHistory; invalid pairs are
        // excluded before numbering.
        List<StudioAssistChatPair> rawPairs = extractConversationPairs(conversation);

        return rawPairs.stream()
            .filter(StudioAssistChatPair::isValidForConversationHistory)
            .collect(Collectors.toList());
    }

    /**
     * Converts a list of conversation pairs into formatted string representations.
     *
     * @param validPairs List of valid conversation pairs
     * @return List of formatted conversation strings in "Q: {question}\nA: {answer}" format
     */
    private List<String> convertPairsToFormattedStrings(List<StudioAssistChatPair> validPairs) {
        List<String> formattedPairs = new ArrayList<>();
        StringBuilder conversationPairFormatter = new StringBuilder(); // Reused for every pair

        // Numbers follow position among valid pairs. A pair later rejected for a blank answer
        // leaves a gap: if the second of three is rejected, the output holds Q1 and Q3.
        for (int index = 0; index < validPairs.size(); index++) {
            String formatted = formatSingleConversationPair(validPairs.get(index), index + 1,
                conversationPairFormatter);
            if (formatted != null) {
                formattedPairs.add(formatted);
            }
        }

        return formattedPairs;
    }

    /**
     * Formats a single conversation pair into a string representation.
     *
     * @param pair The conversation pair to format
     * @param questionNumber The sequential number of this question (1-based)
     * @param builder Reusable StringBuilder
     * @return Formatted string in "Q#: question\nA#: answer" format, or null if invalid
     */
    private String formatSingleConversationPair(StudioAssistChatPair pair, int questionNumber, StringBuilder builder) {
        // Only ChatResponseMessage content or an agent message's final answer is used; any other
        // response type, or a blank result, returns null and the pair is left out.
        String content = null;

        // Extract content from different response types
        if (pair.getResponse() instanceof ChatResponseMessage chatResponseMessage) {
            content = chatResponseMessage.getContent();
        } else if (pair.getResponse() instanceof AgentMessage agentMessage) {
            StudioAssistChatAnswerMessage finalAnswer = agentMessage.getFinalAnswer();
            if (finalAnswer == null) {
                return null;
            }
            content = finalAnswer.getFinalAnswer() == null ? null : finalAnswer.getFinalAnswer();
        }

        // Return null if no valid content found
        if (StringUtils.isBlank(content)) {
            return null;
        }

        // The shared builder is reset before each use. toString copies its contents, so earlier
        // results are not affected by reuse.
        builder.setLength(0);

        return builder
            .append("Q").append(questionNumber).append(": ")
            .append(pair.getRequest().getContent())
            .append("\nA").append(questionNumber).append(": ")
            .append(content)
            .append("\n\n")
            .toString();
    }

    /**
     * Builds conversation content within size constraints by selecting most recent pairs.
     * Processes pairs from most recent to oldest so the most recent conversation context
     * is preserved when size limits are reached.
     *
     * <p>The algorithm works as follows:
     * <ol>
     * <li>Iterates through pairs from most recent to oldest</li>
     * <li>Adds each pair if it doesn't exceed the size limit</li>
     * <li>Stops adding pairs once the size limit is reached</li>
     * <li>Adds a truncation notice if not all messages were included</li>
     * </ol>
     *
     * @param allFormattedPairs List of conversation pairs in "Q: question\nA: answer" format, ordered chronologically (oldest to newest)
     * @param maxPayloadSizeBytes Maximum size limit in bytes for the conversation payload
     * @return Size-limited conversation content with most recent pairs preserved, or empty string if no pairs exist
     */
    private String buildSizeLimitedConversationContent(List<String> allFormattedPairs, int maxPayloadSizeBytes) {
        // Walks from newest to oldest and stops at the first pair that does not fit, so an older,
        // smaller pair is never added after a larger one fails. Example with the 28672-byte budget
        // and pairs of 10000, 15000 and 12000 bytes (oldest first): 12000, then 27000 in total,
        // and 37000 would exceed it, so the two newest are kept and the notice is added. The
        // notice is not counted against the budget.
        List<String> pairsWithinSizeLimit = new ArrayList<>();
        int accumulatedContentSize = 0;

        // Cache byte sizes to avoid recomputing String.getBytes() for identical pairs
        Map<String, Integer> byteSizeCache = new HashMap<>(allFormattedPairs.size());

        // Iterate through pairs from most recent to oldest to prioritize recent context
        for (int pairIndex = allFormattedPairs.size() - 1; pairIndex >= 0; pairIndex--) {
            String currentFormattedPair = allFormattedPairs.get(pairIndex);
            int currentPairSizeInBytes = byteSizeCache.computeIfAbsent(currentFormattedPair,
                str -> str.getBytes(StandardCharsets.UTF_8).length);

            // Check if adding this pair would exceed the size limit
            if (accumulatedContentSize + currentPairSizeInBytes > maxPayloadSizeBytes) {
                logger.debug("Payload size limit exceeded: {} + {} > {}",
                    accumulatedContentSize, currentPairSizeInBytes, maxPayloadSizeBytes);
                break;
            }

            // Add pair to the beginning of the list to maintain chronological order
            pairsWithinSizeLimit.add(0, currentFormattedPair);
            accumulatedContentSize += currentPairSizeInBytes;
        }

        // trim removes the trailing blank line of the newest pair; with no pairs the result is an
        // empty string and no notice is added.
        String finalConversationContent = String.join("", pairsWithinSizeLimit).trim();

        // Log final content size
        logger.debug("Final conversation content size: {} bytes", accumulatedContentSize);

        // Add truncation notice if not all messages were included
        boolean hasExcludedOlderConversations = pairsWithinSizeLimit.size() < allFormattedPairs.size();
        if (hasExcludedOlderConversations) {
            finalConversationContent = "... [EARLIER CONVERSATION TRUNCATED]\n\n" + finalConversationContent;
        }

        return finalConversationContent;
    }

    /**
     * Checks whether the administration-managed setting allows tracking chat content.
     *
     * @return true if chat content tracking is permitted or no setting is available, false otherwise
     */
    private boolean isAllowedToTrackChatContent() {
        // A missing administration setting allows tracking; otherwise the setting's flag decides.
        return Optional.ofNullable(sessionController.getAdministrationManagedKsSetting())
                .map(AdministrationManagedKsSetting::isAllowSaChatTracking)
                .orElse(true);
    }
}
