/*
 * Answers a question through the platform's chat answers endpoint rather than by calling a model
 * directly. On the shared executor it builds the messages in this order: non-blank system
 * instructions, the history pairs, the question's resolved attachments, then the question. It
 * posts them with the offered tools, then polls the answer by its id until the status is COMPLETED
 * or FAILED or the allowed fetches run out. The completion is parsed as a chat completion and
 * turned into the chat's response by ChatAnswers.
 */
package com.evvania.katalon.ai.services.internal;

import com.evvania.katalon.ai.core.model.ChatMode;
import com.evvania.katalon.ai.core.model.agent.AgentMessage;
import com.evvania.katalon.ai.core.model.agent.ToolCallMessage;
import com.evvania.katalon.ai.core.model.attachment.ResolvedAttachment;
import com.evvania.katalon.ai.core.model.chat.ChatQuestionMessage;
import com.evvania.katalon.ai.core.model.chat.ChatResponseMessage;
import com.evvania.katalon.ai.core.model.chat.ImageChatAttachment;
import com.evvania.katalon.ai.core.model.chat.ResponseMessage;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatItem;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatPair;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatReferenceContextMessage;
import com.evvania.katalon.ai.core.model.chat.UserChatMessageName;
import com.evvania.katalon.ai.core.model.exception.StudioAssistException;
import com.evvania.katalon.ai.core.model.llm.AssistantMessage;
import com.evvania.katalon.ai.core.model.llm.CompletionOptions;
import com.evvania.katalon.ai.core.model.llm.CompositeUserMessage;
import com.evvania.katalon.ai.core.model.llm.LlmMessage;
import com.evvania.katalon.ai.core.model.llm.SystemMessage;
import com.evvania.katalon.ai.core.model.llm.UserMessage;
import com.evvania.katalon.ai.core.preferences.IStudioAssistPreferences;
import com.evvania.katalon.ai.core.services.attachment.IAttachmentContextResolver;
import com.evvania.katalon.ai.core.services.internal.IChatAnswerLlmService;
import com.evvania.katalon.ai.services.llm.OpenAiLlmService;
import com.evvania.katalon.discovery.core.model.ServerType;
import com.evvania.katalon.discovery.core.services.IDiscoveryService;
import com.evvania.katalon.network.core.model.BearerAuthentication;
import com.evvania.katalon.network.core.model.HttpOptions;
import com.evvania.katalon.network.core.model.HttpResponse;
import com.evvania.katalon.network.core.model.config.ProxyType;
import com.evvania.katalon.network.core.services.IHttpClient;
import com.evvania.katalon.network.core.services.INetworkPreferences;
import com.evvania.katalon.session.core.model.AuthenticationToken;
import com.evvania.katalon.session.core.services.ISessionService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.spec.McpSchema;

import jakarta.inject.Inject;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Answers a question with the platform's AI: the conversation (history, the question's resolved attachments,
 * the question; the profile's instructions first) and the tools offered are handed to the platform's chat, which
 * adds its own prompt for the chat mode; then the answer is fetched every interval until it is done. With no
 * answer after the given number of fetches the answer times out.
 */
public class StudioAssistChatAnswerGenAIService implements IChatAnswerLlmService {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * This path is appended to the platform's server URL; each answer is then fetched at this path
     * plus its id.
     */
    private static final String ANSWERS_PATH = "/v1/llm/chat/answers";

    private final IAttachmentContextResolver attachmentContextResolver;

    private final String conversationId;

    private final ChatMode chatMode;

    /**
     * The history items; only question–answer pairs are sent.
     */
    private final List<StudioAssistChatItem> conversation;

    private final ChatQuestionMessage question;

    private final Map<String, List<McpSchema.Tool>> tools;

    private final List<String> systemInstructions;

    /**
     * Milliseconds slept before each fetch.
     */
    private final int intervalFetchingAnswer;

    /**
     * How many fetches to make before timing out; zero times out without fetching.
     */
    private final int maxFetchingTimes;

    /**
     * Handed to the caller, then completed once by the task, or cancelled.
     */
    private final CompletableFuture<ResponseMessage> answer = new CompletableFuture<>();

    /**
     * Set by executeAsync and null until then, which cancel allows for.
     */
    private Future<?> task;

    /**
     * These fields are injected, and the constructor leaves them null, so the service must go
     * through injection before executeAsync.
     */
    @Inject
    private IDiscoveryService discoveryService;

    @Inject
    private ISessionService sessionService;

    @Inject
    private IHttpClient httpClient;

    @Inject
    private INetworkPreferences networkPreferences;

    @Inject
    private IStudioAssistPreferences preferences;

    public StudioAssistChatAnswerGenAIService(IAttachmentContextResolver attachmentContextResolver,
            String conversationId, ChatMode chatMode, List<StudioAssistChatItem> conversation,
            ChatQuestionMessage question, Map<String, List<McpSchema.Tool>> tools, List<String> systemInstructions,
            int intervalFetchingAnswer, int maxFetchingTimes) {
        this.attachmentContextResolver = attachmentContextResolver;
        this.conversationId = conversationId;
        this.chatMode = chatMode;
        this.conversation = conversation;
        this.question = question;
        this.tools = tools;
        this.systemInstructions = systemInstructions;
        this.intervalFetchingAnswer = intervalFetchingAnswer;
        this.maxFetchingTimes = maxFetchingTimes;
    }

    @Override
    public CompletableFuture<ResponseMessage> executeAsync() {
        // Any throwable, including the timeout and an interruption, completes the answer
        // exceptionally instead of being lost on the pool thread.
        task = ChatAnswers.EXECUTOR.submit(() -> {
            try {
                answer.complete(ChatAnswers.toResponse(fetchAnswer(), question, tools));
            } catch (Throwable e) {
                answer.completeExceptionally(e);
            }
        });
        return answer;
    }

    @Override
    public void cancel() {
        // The future is cancelled first, so the caller sees a cancellation. Interrupting the task
        // then breaks the sleep, and the exception that follows no longer changes the already
        // cancelled future.
        answer.cancel(true);
        if (task != null) {
            task.cancel(true);
        }
    }

    private AssistantMessage fetchAnswer() throws Exception {
        // Without a platform token no request is made.
        AuthenticationToken token = sessionService.getKatOneToken();
        if (token == null) {
            throw new StudioAssistException("Sign in to use the platform's AI");
        }
        HttpOptions options = new HttpOptions.Builder().authentication(new BearerAuthentication(token.getAccessToken()))
                .proxy(networkPreferences.getProxyConfig(ProxyType.AUTHENTICATION)).build();
        // A trailing slash is cut from the server URL, so the path joins with a single slash
        // either way.
        String answers = StringUtils.removeEnd(discoveryService.getServerUrl(ServerType.PLATFORM), "/") + ANSWERS_PATH;
        // No model and zero max tokens are passed, so the body carries neither field and the
        // platform chooses.
        String body = OpenAiLlmService.toRequestBody(buildMessages(), CompletionOptions.builder().tools(tools).build(),
                null, 0);
        // A null conversation id is sent as empty, and the mode goes by its enum name.
        HttpResponse submitted = httpClient.post(new URI(answers + "?conversationId="
                + URLEncoder.encode(StringUtils.defaultString(conversationId), StandardCharsets.UTF_8) + "&mode="
                + chatMode.name()), new StringEntity(body, ContentType.APPLICATION_JSON), options);
        OpenAiLlmService.checkStatus(submitted);
        // A body without an id gives an empty id, and the fetches then go to the answers path
        // followed by a bare slash.
        String answerId = MAPPER.readTree(submitted.getBody()).path("id").asText();
        // The sleep comes before each fetch. For example, an interval of 1000 and 60 fetches wait
        // about a minute, plus request time, before timing out.
        for (int times = 0; times < maxFetchingTimes; times++) {
            Thread.sleep(intervalFetchingAnswer);
            HttpResponse fetched = httpClient.get(new URI(answers + "/" + answerId), options);
            OpenAiLlmService.checkStatus(fetched);
            JsonNode state = MAPPER.readTree(fetched.getBody());
            // Any other status keeps polling.
            switch (state.path("status").asText()) {
                case "COMPLETED":
                    // The completion node is written back to JSON text so the chat completion
                    // parser can read it.
                    return OpenAiLlmService.toAssistantMessage(state.path("completion").toString());
                case "FAILED":
                    // The whole state becomes the error body. Since checkStatus has passed, the
                    // status is below 400, so only a context_length_exceeded code in the state
                    // gives a specific exception; otherwise the result is a plain
                    // StudioAssistException.
                    throw OpenAiLlmService.toException(state.toString(), fetched.getStatusCode());
                default:
                    break;
            }
        }
        throw new TimeoutException("No answer after " + maxFetchingTimes + " fetches");
    }

    private List<LlmMessage> buildMessages() {
        List<LlmMessage> messages = new ArrayList<>();
        // Each non-blank instruction becomes its own system message, ahead of everything else.
        if (systemInstructions != null) {
            systemInstructions.stream().filter(StringUtils::isNotBlank).map(SystemMessage::of).forEach(messages::add);
        }
        for (StudioAssistChatItem item : conversation) {
            // Items that are not pairs are skipped.
            if (item instanceof StudioAssistChatPair pair) {
                // A pair's reference contexts go before its request, as user messages named as
                // reference context.
                if (pair.getReferenceContexts() != null) {
                    for (StudioAssistChatReferenceContextMessage reference : pair.getReferenceContexts()) {
                        messages.add(UserMessage.of(reference.getContent(), UserChatMessageName.REFERENCE_CONTEXT.getContent()));
                    }
                }
                messages.add(UserMessage.of(pair.getRequest().getContent(), UserChatMessageName.USER_INPUT.getContent()));
                addResponse(messages, pair.getResponse());
            }
        }
        if (question != null) {
            List<ResolvedAttachment> resolved;
            // Resolving also updates the resolver's registry for this conversation, so each build
            // counts as a send. A failure drops all attachments, but the question is still sent.
            try {
                resolved = attachmentContextResolver.resolveAttachments(conversationId, question.getAttachments(),
                        conversation, preferences.getConfig());
            } catch (Exception e) {
                resolved = List.of();
            }
            for (ResolvedAttachment attachment : resolved) {
                switch (attachment.action()) {
                    // Full-content and passed-through attachments are both embedded: an image goes
                    // as an inline image part, anything else as the text its attachment builds.
                    case EMBED_FULL_CONTENT, SKIP_REFERENCE -> messages.add(attachment.attachment() instanceof ImageChatAttachment image
                            ? CompositeUserMessage.builder().name(UserChatMessageName.REFERENCE_CONTEXT.getContent())
                                    .addInlineImageInput(image.getImageInput()).build()
                            : UserMessage.of(attachment.attachment().buildContextContent(),
                                    UserChatMessageName.REFERENCE_CONTEXT.getContent()));
                    // Turns are counted from zero but shown from one, so an entry at turn index 2
                    // is cited as turn [3].
                    case POINTER_FILE_REFERENCE_AT_TURN_INDEX -> messages.add(UserMessage.of(String.format(
                            "User re-focused on [%s]; refer to its content provided earlier in this conversation at turn [%d]",
                            attachment.attachment().getFilePath(), attachment.contextEntry().getLastResolvedTurnIndex() + 1),
                            UserChatMessageName.REFERENCE_CONTEXT.getContent()));
                    // Unreadable attachments are left out without any message.
                    case ERROR -> {
                    }
                }
            }
            // The question comes last, after its attachments.
            messages.add(UserMessage.of(question.getContent(), UserChatMessageName.USER_INPUT.getContent()));
        }
        return messages;
    }

    /**
     * A text response with non-blank content adds one assistant message. An agent response adds
     * its tool calls as one assistant message, then its final answer the same way. Any other
     * response adds nothing.
     */
    private static void addResponse(List<LlmMessage> messages, ResponseMessage response) {
        if (response instanceof ChatResponseMessage chat && StringUtils.isNotBlank(chat.getContent())) {
            messages.add(AssistantMessage.of(chat.getContent()));
        } else if (response instanceof AgentMessage agent) {
            if (!agent.getToolCalls().isEmpty()) {
                messages.add(AssistantMessage.of(agent.getToolCalls().stream().map(ToolCallMessage::toToolCall).toList()));
            }
            addResponse(messages, agent.getFinalAnswer());
        }
    }
}
