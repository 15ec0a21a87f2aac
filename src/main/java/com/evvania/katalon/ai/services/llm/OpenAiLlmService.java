/*
 * Talks to a chat completions API through the shared HTTP client. getChatCompletions writes the
 * messages, the offered tools and the options as a request body, posts it with the configured
 * headers, authentication and proxy, checks the status, and reads the first choice back as tool
 * calls or text. The static helpers do the same steps separately, so the platform's answer service
 * can build its body, check its statuses and parse its completion with them while polling instead
 * of posting once.
 */
package com.evvania.katalon.ai.services.llm;

import com.azure.ai.openai.models.ChatChoice;
import com.azure.ai.openai.models.ChatCompletions;
import com.azure.ai.openai.models.ChatCompletionsFunctionToolCall;
import com.azure.ai.openai.models.ChatCompletionsFunctionToolDefinition;
import com.azure.ai.openai.models.ChatCompletionsFunctionToolDefinitionFunction;
import com.azure.ai.openai.models.ChatCompletionsOptions;
import com.azure.ai.openai.models.ChatCompletionsToolCall;
import com.azure.ai.openai.models.ChatCompletionsToolDefinition;
import com.azure.ai.openai.models.ChatMessageContentItem;
import com.azure.ai.openai.models.ChatMessageImageContentItem;
import com.azure.ai.openai.models.ChatMessageImageUrl;
import com.azure.ai.openai.models.ChatMessageTextContentItem;
import com.azure.ai.openai.models.ChatRequestAssistantMessage;
import com.azure.ai.openai.models.ChatRequestMessage;
import com.azure.ai.openai.models.ChatRequestSystemMessage;
import com.azure.ai.openai.models.ChatRequestToolMessage;
import com.azure.ai.openai.models.ChatRequestUserMessage;
import com.azure.ai.openai.models.FunctionCall;
import com.azure.core.util.BinaryData;
import com.azure.json.JsonProviders;
import com.azure.json.JsonReader;
import com.azure.json.JsonWriter;
import com.evvania.katalon.ai.constants.AIConstants;
import com.evvania.katalon.ai.core.model.exception.StudioAssistBaseException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistLlmApiAuthenticationException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistLlmApiClientException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistLlmApiResourceExhaustedException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistLlmApiServerTokenExceededException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistServiceUnreachableException;
import com.evvania.katalon.ai.core.model.llm.AssistantMessage;
import com.evvania.katalon.ai.core.model.llm.CompletionOptions;
import com.evvania.katalon.ai.core.model.llm.CompositeUserMessage;
import com.evvania.katalon.ai.core.model.llm.InlineFileInput;
import com.evvania.katalon.ai.core.model.llm.InlineImageInput;
import com.evvania.katalon.ai.core.model.llm.LlmMessage;
import com.evvania.katalon.ai.core.model.llm.SystemMessage;
import com.evvania.katalon.ai.core.model.llm.ToolCall;
import com.evvania.katalon.ai.core.model.llm.UserMessage;
import com.evvania.katalon.ai.core.services.ILlmService;
import com.evvania.katalon.ai.core.util.ToolUtil;
import com.evvania.katalon.ai.dto.OpenAiErrorDto;
import com.evvania.katalon.network.core.model.Authentication;
import com.evvania.katalon.network.core.model.HttpOptions;
import com.evvania.katalon.network.core.model.HttpResponse;
import com.evvania.katalon.network.core.model.config.ProxyType;
import com.evvania.katalon.network.core.model.exception.HttpException;
import com.evvania.katalon.network.core.services.IHttpClient;
import com.evvania.katalon.network.core.services.INetworkPreferences;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * A chat-completions API (OpenAI's, Azure OpenAI's deployments, the OpenAI-compatible ones, the platform's):
 * the messages, the MCP tools offered and the options go as a chat completions request; the first choice
 * comes back as text or tool calls. A refusal for the context length gives
 * StudioAssistLlmApiServerTokenExceededException.
 */
public class OpenAiLlmService implements ILlmService {

    /**
     * Unknown properties are ignored, so error bodies with extra fields still parse.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Posted to as it is; parse errors also name its host.
     */
    private final URI endpoint;

    private final Map<String, String> headers;

    private final Authentication authentication;

    private final String model;

    /**
     * Zero or less leaves max tokens out of the request.
     */
    private final int maxTokens;

    private final IHttpClient httpClient;

    private final INetworkPreferences networkPreferences;

    public OpenAiLlmService(URI endpoint, Map<String, String> headers, Authentication authentication, String model,
            int maxTokens, IHttpClient httpClient, INetworkPreferences networkPreferences) {
        this.endpoint = endpoint;
        this.headers = headers;
        this.authentication = authentication;
        this.model = model;
        this.maxTokens = maxTokens;
        this.httpClient = httpClient;
        this.networkPreferences = networkPreferences;
    }

    @Override
    public AssistantMessage getChatCompletions(List<LlmMessage> messages, CompletionOptions options)
            throws StudioAssistBaseException {
        HttpResponse response;
        try {
            response = httpClient.post(endpoint, new StringEntity(toRequestBody(messages, options, model, maxTokens),
                    ContentType.APPLICATION_JSON), new HttpOptions.Builder().headers(headers)
                    .authentication(authentication)
                    .proxy(networkPreferences.getProxyConfig(ProxyType.AUTHENTICATION))
                    .build());
        } catch (HttpException e) {
            // The whole cause chain is searched, so an unknown host or refused connection wrapped
            // at any depth becomes the unreachable exception; any other HTTP failure keeps its
            // message.
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause instanceof UnknownHostException || cause instanceof ConnectException) {
                    throw new StudioAssistServiceUnreachableException();
                }
            }
            throw new StudioAssistException(e.getMessage());
        }
        // Statuses below 400 pass, and error statuses throw before the body is parsed.
        checkStatus(response);
        try {
            return toAssistantMessage(response.getBody());
        } catch (IOException | RuntimeException e) {
            // A body that is not a chat completion, or that has no choices, is reported with the
            // host and status code.
            throw new StudioAssistException("Unexpected answer from " + endpoint.getHost() + ": " + e.getMessage(),
                    response.getStatusCode());
        }
    }

    /**
     * The chat completions request of the messages and options.
     */
    public static String toRequestBody(List<LlmMessage> messages, CompletionOptions options, String model,
            int maxTokens) throws StudioAssistException {
        // Model, max tokens, temperature and tools are each set only when given. A null model and
        // zero max tokens leave those fields out, and an empty tool map sends no tools.
        ChatCompletionsOptions request = new ChatCompletionsOptions(toChatRequestMessages(messages));
        if (model != null) {
            request.setModel(model);
        }
        if (maxTokens > 0) {
            request.setMaxTokens(maxTokens);
        }
        if (options != null && options.getTemperature() != null) {
            request.setTemperature(options.getTemperature());
        }
        if (options != null && options.getTools() != null && !options.getTools().isEmpty()) {
            request.setTools(toToolDefinitions(options.getTools()));
        }
        return toJson(request);
    }

    /**
     * The first choice of a chat completion: its tool calls, or else its text.
     */
    public static AssistantMessage toAssistantMessage(String completion) throws IOException {
        try (JsonReader reader = JsonProviders.createReader(completion)) {
            // The try closes the reader; the first choice is taken, and an empty choice list
            // throws IndexOutOfBoundsException.
            ChatChoice choice = ChatCompletions.fromJson(reader).getChoices().get(0);
            List<ChatCompletionsToolCall> toolCalls = choice.getMessage().getToolCalls();
            if (toolCalls != null && !toolCalls.isEmpty()) {
                List<ToolCall> calls = new ArrayList<>();
                for (ChatCompletionsToolCall call : toolCalls) {
                    // Each call is read as a function call; its name is the one sent with the tool
                    // definitions, and it has no output yet.
                    FunctionCall function = ((ChatCompletionsFunctionToolCall) call).getFunction();
                    calls.add(new ToolCall(call.getId(), function.getName(), function.getArguments(), null));
                }
                return AssistantMessage.of(calls);
            }
            // Without tool calls, the text content is the answer, and it may be null.
            return AssistantMessage.of(choice.getMessage().getContent());
        }
    }

    /**
     * An error status as the exception the assistant reports.
     */
    public static void checkStatus(HttpResponse response) throws StudioAssistException {
        int statusCode = response.getStatusCode();
        // 407 is checked first, so it gets the proxy message instead of going through toException.
        if (statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
            throw new StudioAssistException(AIConstants.MSG_PROXY_AUTHENTICATION_REQUIRED, statusCode);
        }
        // Other 4xx statuses are mapped from the body by toException.
        if (statusCode >= 400 && statusCode < 500) {
            throw toException(response.getBody(), statusCode);
        }
        // 5xx bodies are not read: 504 gives the timeout message, and any other 5xx the server
        // error message; statuses below 400 return normally.
        if (statusCode >= 500) {
            throw new StudioAssistException(statusCode == HttpStatus.SC_GATEWAY_TIMEOUT
                    ? AIConstants.MSG_REQUEST_TIME_OUT : AIConstants.MSG_SERVER_ERROR, statusCode);
        }
    }

    /**
     * An error body of the API's form ({"error":{"message","code"}}) as the assistant's exception; any
     * other body is the message.
     */
    public static StudioAssistException toException(String body, int statusCode) {
        OpenAiErrorDto.Error error = null;
        try {
            // readValue fails for bodies not in the API's error form, and getError may return
            // null; either way error stays null.
            error = MAPPER.readValue(body, OpenAiErrorDto.class).getError();
        } catch (IOException | RuntimeException e) {
            // not an error of the API's own form: the body is the message
        }
        // The API's message is used if present, otherwise the raw body.
        String message = error != null && error.getMessage() != null ? error.getMessage() : body;
        // The code wins over the status: a 400 with context_length_exceeded is a token limit
        // error, while a 400 with any other code is a client error.
        if (error != null && "context_length_exceeded".equals(error.getCode())) {
            return new StudioAssistLlmApiServerTokenExceededException(message, statusCode);
        }
        // 401 and 403 become authentication errors and 429 becomes resource exhaustion. Other 4xx
        // statuses become client errors, and everything else, including statuses below 400 passed
        // in by callers, becomes a plain StudioAssistException.
        if (statusCode == HttpStatus.SC_UNAUTHORIZED || statusCode == HttpStatus.SC_FORBIDDEN) {
            return new StudioAssistLlmApiAuthenticationException(message, statusCode);
        }
        if (statusCode == 429) {
            return new StudioAssistLlmApiResourceExhaustedException(message, statusCode);
        }
        if (statusCode >= 400 && statusCode < 500) {
            return new StudioAssistLlmApiClientException(message, statusCode);
        }
        return new StudioAssistException(message, statusCode);
    }

    /**
     * Each message is converted by its type; a type not matched below is dropped.
     */
    private static List<ChatRequestMessage> toChatRequestMessages(List<LlmMessage> messages) {
        List<ChatRequestMessage> result = new ArrayList<>();
        for (LlmMessage message : messages) {
            if (message instanceof SystemMessage) {
                result.add(new ChatRequestSystemMessage(message.getContent()));
            } else if (message instanceof UserMessage user) {
                ChatRequestUserMessage chatMessage = new ChatRequestUserMessage(user.getContent());
                // The name is set only when present.
                result.add(user.getName() == null ? chatMessage : chatMessage.setName(user.getName()));
            } else if (message instanceof CompositeUserMessage composite) {
                List<ChatMessageContentItem> items = new ArrayList<>();
                // Images go first as base64 data URLs, then each file as a text item.
                for (InlineImageInput image : composite.getImageInputs()) {
                    items.add(new ChatMessageImageContentItem(new ChatMessageImageUrl(
                            "data:" + image.getMimeType() + ";base64," + image.getBase64Data())));
                }
                for (InlineFileInput file : composite.getFileInputs()) {
                    items.add(new ChatMessageTextContentItem(describe(file)));
                }
                ChatRequestUserMessage chatMessage = new ChatRequestUserMessage(items);
                result.add(composite.getName() == null ? chatMessage : chatMessage.setName(composite.getName()));
            } else if (message instanceof AssistantMessage assistant) {
                // An assistant message without tool calls goes as plain text.
                if (assistant.getToolCalls().isEmpty()) {
                    result.add(new ChatRequestAssistantMessage(assistant.getContent()));
                    continue;
                }
                List<ChatCompletionsToolCall> calls = new ArrayList<>();
                for (ToolCall call : assistant.getToolCalls()) {
                    // Null arguments are sent as an empty JSON object.
                    calls.add(new ChatCompletionsFunctionToolCall(call.getId(),
                            new FunctionCall(call.getName(), call.getArguments() == null ? "{}" : call.getArguments())));
                }
                // Tool calls go with empty text. They are followed by one tool message, linked by
                // call id, for each call that has output; calls without output get no tool
                // message.
                result.add(new ChatRequestAssistantMessage("").setToolCalls(calls));
                for (ToolCall call : assistant.getToolCalls()) {
                    if (call.getOutput() != null) {
                        result.add(new ChatRequestToolMessage(call.getOutput(), call.getId()));
                    }
                }
            }
        }
        return result;
    }

    /**
     * A text file goes as its text; any other file by its name, type and size.
     */
    private static String describe(InlineFileInput file) {
        // The whole file is decoded so it can be printed or measured. A null MIME type counts as
        // empty, so such a file is described rather than inlined.
        byte[] data = Base64.getDecoder().decode(file.getBase64Data());
        String mimeType = file.getMimeType() == null ? "" : file.getMimeType();
        // For example, text/plain and application/json are inlined as UTF-8 text, while image/png
        // is described by name, type and byte count.
        if (mimeType.startsWith("text/") || mimeType.endsWith("json") || mimeType.endsWith("xml")) {
            return "File " + file.getFileName() + ":\n" + new String(data, StandardCharsets.UTF_8);
        }
        return "File " + file.getFileName() + " (" + mimeType + ", " + data.length + " bytes) is attached.";
    }

    /**
     * All servers' tools go in one flat list. Each is named as ToolUtil names it for its server,
     * the same form ChatAnswers uses to match replies.
     */
    private static List<ChatCompletionsToolDefinition> toToolDefinitions(Map<String, List<McpSchema.Tool>> tools)
            throws StudioAssistException {
        List<ChatCompletionsToolDefinition> definitions = new ArrayList<>();
        try {
            for (Map.Entry<String, List<McpSchema.Tool>> server : tools.entrySet()) {
                for (McpSchema.Tool tool : server.getValue()) {
                    // A tool without an input schema gets {"type":"object"} as its parameters.
                    definitions.add(new ChatCompletionsFunctionToolDefinition(
                            new ChatCompletionsFunctionToolDefinitionFunction(
                                    ToolUtil.generateToolNameBeforeSendingLlmServer(server.getKey(), tool.name()))
                                    .setDescription(tool.description())
                                    .setParameters(BinaryData.fromString(MAPPER.writeValueAsString(
                                            tool.inputSchema() == null ? Map.of("type", "object")
                                                    : tool.inputSchema())))));
                }
            }
        } catch (IOException e) {
            // A schema that Jackson cannot write fails the whole request.
            throw new StudioAssistException("Cannot write the tools: " + e.getMessage());
        }
        return definitions;
    }

    private static String toJson(ChatCompletionsOptions request) throws StudioAssistException {
        StringWriter writer = new StringWriter();
        // The Azure JSON writer writes into the string writer, and closing it through the try
        // flushes the text before it is read.
        try (JsonWriter jsonWriter = JsonProviders.createWriter(writer)) {
            request.toJson(jsonWriter);
        } catch (IOException e) {
            throw new StudioAssistException("Cannot write the request: " + e.getMessage());
        }
        return writer.toString();
    }
}
