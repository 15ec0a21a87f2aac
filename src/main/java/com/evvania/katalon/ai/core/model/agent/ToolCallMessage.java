package com.evvania.katalon.ai.core.model.agent;

import com.evvania.katalon.ai.core.model.ToolCallApproval;
import com.evvania.katalon.ai.core.model.ToolCallStatus;
import com.evvania.katalon.ai.core.model.chat.ResponseMessage;
import com.evvania.katalon.ai.core.model.llm.ToolCall;
import com.evvania.katalon.ai.core.util.ToolUtil;

import io.modelcontextprotocol.spec.McpSchema;

/**
 * A call of an MCP server's tool that the model asked for, with its JSON input and, once run, its output; it
 * starts REQUESTED.
 */
public class ToolCallMessage extends ResponseMessage {

    private String callId;

    private String server;

    private McpSchema.Tool tool;

    private String input;

    private String output;

    private ToolCallStatus status = ToolCallStatus.REQUESTED;

    private ToolCallApproval approval;

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public McpSchema.Tool getTool() {
        return tool;
    }

    public void setTool(McpSchema.Tool tool) {
        this.tool = tool;
    }

    public String getName() {
        return tool == null ? null : tool.name();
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

    public ToolCallStatus getStatus() {
        return status;
    }

    public void setStatus(ToolCallStatus status) {
        this.status = status;
    }

    public ToolCallApproval getApproval() {
        return approval;
    }

    public void setApproval(ToolCallApproval approval) {
        this.approval = approval;
    }

    /**
     * The call as the model made it (under the function name it was offered), with the output it gave.
     */
    public ToolCall toToolCall() {
        return new ToolCall(callId, ToolUtil.generateToolNameBeforeSendingLlmServer(server, getName()), input, output);
    }
}
