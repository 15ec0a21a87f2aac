/*
 * Chat response message recording one tool call: its server, tool, call id, JSON argument string,
 * result text, status and approval. The two conversion methods replay a call into provider history
 * once output is set. For OpenAI they yield an assistant message carrying the tool call plus, when
 * the output is not blank, a tool message with the output. For Gemini they yield one function-role
 * content holding the output as a function response. Both send the tool name that ToolUtil builds
 * from the server and tool names.
 */
package com.evvania.katalon.ai.core.model;

import com.azure.ai.openai.models.ChatCompletionsToolCall;
import com.azure.ai.openai.models.ChatRequestAssistantMessage;
import com.azure.ai.openai.models.ChatRequestMessage;
import com.azure.ai.openai.models.ChatRequestToolMessage;
import com.azure.json.JsonProviders;
import com.azure.json.JsonReader;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.genai.types.Content;
import com.google.genai.types.FunctionResponse;
import com.google.genai.types.Part;
import com.evvania.katalon.ai.core.util.ToolUtil;

import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ToolCallMessage extends ResponseMessage {
    private String callId;
    private String server;
    private McpSchema.Tool tool;
    // JSON string
    private String input;
    private String output;
    /**
     * New calls start as REQUESTED; the status changes only through setStatus.
     */
    private ToolCallStatus status = ToolCallStatus.REQUESTED;
    private ToolCallApproval approval;

    public ToolCallMessage(String messageId, String conversationId, McpSchema.Tool tool) {
        super(messageId, conversationId);
        this.tool = tool;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public ToolCallStatus getStatus() {
        return status;
    }

    public void setStatus(ToolCallStatus status) {
        this.status = status;
    }

    public ToolCallApproval getApproval() {
        return approval;
    }

    public void setApproval(ToolCallApproval approval) { this.approval = approval; }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public McpSchema.Tool getTool() {
        return tool;
    }

    public void setTool(McpSchema.Tool tool) {
        this.tool = tool;
    }

    public String getName() {
        if (tool == null) {
            return null;
        }
        return tool.name();
    }

    public String getDescription() {
        if (tool == null) {
            return null;
        }
        return tool.description();
    }

    public McpSchema.JsonSchema getParameters() {
        return tool.inputSchema();
    }


    @Override
    public List<ChatRequestMessage> toChatMLMessages() {
        // A null output means no result yet, so nothing enters history; the method returns an
        // empty list, not null.
        if (output == null) {
            return List.of();
        }

        // The assistant turn has empty text because it only carries the tool call.
        ChatRequestAssistantMessage toolCallMessage = new ChatRequestAssistantMessage("");
        List<ChatCompletionsToolCall> toolCallsForOpenAI = parseToolsForChatCompletions();

        toolCallMessage.setToolCalls(toolCallsForOpenAI);
        // A blank but non-null output, such as whitespace only, sends the assistant turn alone
        // with no tool result message.
        if (StringUtils.isBlank(getOutput())) {
            return List.of(toolCallMessage);
        }

        return List.of(
                toolCallMessage,
                new ChatRequestToolMessage(getOutput(), getCallId())
        );
    }

    @Override
    public List<Content> toChatGeminiMessages() {
    	Map<String, Object> responseMap = new HashMap<>();
    	// Only a null output is skipped here; a blank output still produces a function response,
    	// unlike the OpenAI path.
    	if (output == null) {
            return List.of();
        }
        
    	// The function response takes a map, so the output text goes under the content key.
    	responseMap.put("content", getOutput());
        return List.of(
				Content.builder().role("function").parts(
						ImmutableList.of(
								Part.builder().functionResponse(
										FunctionResponse.builder()
											.id(getCallId() == null ? "" : getCallId())
											.name(ToolUtil.generateToolNameBeforeSendingLlmServer(getServer(), getName()))
											.response(responseMap).build())
										.build())
									)
								.build()
		);
    }

    // Builds the OpenAI tool call from this message's tool and input
    private List<ChatCompletionsToolCall> parseToolsForChatCompletions() {
        try {
            String toolJson = buildJsonTool();
            // The map is serialized with Jackson, then read back through the azure-json reader to
            // build the SDK's tool call object.
            JsonReader toolJsonReader = JsonProviders.createReader(new StringReader(toolJson));
            ChatCompletionsToolCall toolCall = ChatCompletionsToolCall.fromJson(toolJsonReader);
            return List.of(toolCall);
        } catch (IOException e) {
            // A read failure returns null instead of throwing, so toChatMLMessages passes null to
            // setToolCalls.
            return null;
        }
    }

    /**
     * Produces JSON shaped like
     * {"type":"function","id":callId,"function":{"name":toolName,"arguments":input}}, or null when
     * no tool is set.
     */
    private String buildJsonTool() throws JsonProcessingException {
        if (tool == null) {
            return null;
        }

        Map<String, Object> functionDef = new HashMap<>();
        functionDef.put("name", ToolUtil.generateToolNameBeforeSendingLlmServer(getServer(), getName()));
        // input must be non-null, and arguments stays a JSON string rather than a nested object.
        functionDef.put("arguments", getInput().toString());

        Map<String, Object> toolCall = new HashMap<>();
        toolCall.put("type", "function");
        toolCall.put("id", getCallId());
        toolCall.put("function", functionDef);

        ObjectMapper objectMapper = new ObjectMapper();
        String toolJson = objectMapper.writeValueAsString(toolCall);
        return toolJson;
    }
}
