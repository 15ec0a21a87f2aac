package com.evvania.katalon.ai.core.model.agent;

import com.evvania.katalon.ai.core.model.chat.ResponseMessage;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAnswerMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * An agent turn: the tool calls the model asked for, in order, and the final answer when there is one.
 */
public class AgentMessage extends ResponseMessage {

    private final List<ResponseMessage> children = new ArrayList<>();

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
}
