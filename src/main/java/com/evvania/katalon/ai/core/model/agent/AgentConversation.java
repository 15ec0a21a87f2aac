package com.evvania.katalon.ai.core.model.agent;

import com.evvania.katalon.ai.core.model.chat.StudioAssistConversation;
import com.evvania.katalon.ai.core.model.condensing.CondensingState;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An agent conversation: the tools approved for its length (server name to tool names) and its condensing
 * state.
 */
public class AgentConversation extends StudioAssistConversation {

    private final Map<String, List<String>> approvedTools = new ConcurrentHashMap<>();

    private CondensingState condensingState;

    public Map<String, List<String>> getApprovedTools() {
        return approvedTools;
    }

    public CondensingState getCondensingState() {
        return condensingState;
    }

    public void setCondensingState(CondensingState condensingState) {
        this.condensingState = condensingState;
    }
}
