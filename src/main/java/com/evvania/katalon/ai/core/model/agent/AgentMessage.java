package com.evvania.katalon.ai.core.model.agent;

import com.evvania.katalon.ai.core.model.ToolCallStatus;
import com.evvania.katalon.ai.core.model.chat.ResponseMessage;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAnswerMessage;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An agent turn: the tool calls the model asked for, in order, and the final answer when there is one. Calls
 * wait in the requested queue until the turn takes them up one by one.
 */
public class AgentMessage extends ResponseMessage {

    private static final String META_TOOL_NAME = "update_mcp_servers";

    private final List<ResponseMessage> children = new CopyOnWriteArrayList<>();

    private List<ToolCallMessage> requestedToolCalls = new ArrayList<>();

    private AgentMessageStatus status = AgentMessageStatus.IN_PROGRESS;

    private MaxedToolCallStatus maxedToolCallStatus;

    private int consecutiveMetaToolCalls;

    private boolean metaToolExcluded;

    public AgentMessage(String messageId) {
        setMessageId(messageId);
    }

    public List<ResponseMessage> getChildren() {
        return children;
    }

    public void addChild(ResponseMessage child) {
        children.add(child);
    }

    public List<ToolCallMessage> getToolCalls() {
        return children.stream().filter(ToolCallMessage.class::isInstance).map(ToolCallMessage.class::cast).toList();
    }

    /**
     * The last answer among the children, null while the turn has none.
     */
    public StudioAssistChatAnswerMessage getFinalAnswer() {
        for (int i = children.size() - 1; i >= 0; i--) {
            if (children.get(i) instanceof StudioAssistChatAnswerMessage answer) {
                return answer;
            }
        }
        return null;
    }

    public AgentMessageStatus getStatus() {
        return status;
    }

    public void setStatus(AgentMessageStatus status) {
        this.status = status;
    }

    public boolean isFinished() {
        return status != AgentMessageStatus.IN_PROGRESS;
    }

    public MaxedToolCallStatus getMaxedToolCallStatus() {
        return maxedToolCallStatus;
    }

    public void setMaxedToolCallStatus(MaxedToolCallStatus maxedToolCallStatus) {
        this.maxedToolCallStatus = maxedToolCallStatus;
    }

    /**
     * The first of the turn's tool calls in the status, null when none is.
     */
    public ToolCallMessage getFirstToolCall(ToolCallStatus toolCallStatus) {
        return getToolCalls().stream().filter(call -> call.getStatus() == toolCallStatus).findFirst().orElse(null);
    }

    @JsonIgnore
    public List<ToolCallMessage> getRequestedToolCalls() {
        return requestedToolCalls;
    }

    public void setRequestedToolCalls(List<ToolCallMessage> requestedToolCalls) {
        this.requestedToolCalls = requestedToolCalls;
    }

    /**
     * Whether the turn made more tool calls than the setting allows (meta-tool calls do not count); no limit
     * when the setting's maximum is not positive.
     */
    public boolean isReachedMaxToolCalls(AgentSetting agentSetting) {
        long calls = getToolCalls().stream().filter(call -> !META_TOOL_NAME.equals(call.getName())).count();
        return agentSetting.getMaxToolCalls() > 0 && calls > agentSetting.getMaxToolCalls();
    }

    public int getConsecutiveMetaToolCalls() {
        return consecutiveMetaToolCalls;
    }

    public void incrementConsecutiveMetaToolCalls() {
        consecutiveMetaToolCalls++;
    }

    public void resetConsecutiveMetaToolCalls() {
        consecutiveMetaToolCalls = 0;
    }

    public boolean isMetaToolExcluded() {
        return metaToolExcluded;
    }

    public void setMetaToolExcluded(boolean metaToolExcluded) {
        this.metaToolExcluded = metaToolExcluded;
    }
}
