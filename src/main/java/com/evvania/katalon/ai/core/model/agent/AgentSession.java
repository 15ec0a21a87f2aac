/*
 * Holds one chat's agent state, which several threads can read and change. The volatile fields and
 * copy-on-write lists let readers see replaced values and new entries without locking. Only the
 * conversation's message queue is locked, and only while a new question is appended. MCP clients
 * are found by a linear scan, either by server name or by a pending OAuth state, and the first
 * match wins.
 */
package com.evvania.katalon.ai.core.model.agent;

import com.evvania.katalon.ai.core.model.chat.ChatQuestionMessage;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatItem;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatPair;
import com.evvania.katalon.ai.core.services.IToolEnvironmentManager;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One chat's agent state: its conversation, its MCP clients, the project files its tool calls changed, and the
 * dynamic tool loading state (turn counter, tool environment, capability manifest, multi-phase plan).
 */
public class AgentSession {

    /**
     * Volatile so that a conversation replaced through setConversation is seen by other threads.
     * appendAgentChatItem reads it once, so each append works on one conversation's queue.
     */
    private volatile AgentConversation conversation = new AgentConversation();

    /**
     * Copy-on-write, so the lookup streams iterate a snapshot while clients are added
     * concurrently. addMcpClient does not check for duplicates; with two clients for the same
     * server, getMcpClient returns the one added first.
     */
    private final List<McpClient> mcpClients = new CopyOnWriteArrayList<>();

    /**
     * Callers receive this live list and add to it directly.
     */
    private final List<Entity> entityModifications = new CopyOnWriteArrayList<>();

    /**
     * Atomic, so increments from concurrent turns are not lost.
     */
    private final AtomicInteger turnCounter = new AtomicInteger();

    private volatile IToolEnvironmentManager toolEnvironmentManager;

    private volatile CapabilityManifest capabilityManifest;

    private volatile MultiPhaseExecutionPlan multiPhaseExecutionPlan;

    private volatile boolean allServersLoaded;

    public AgentConversation getConversation() {
        return conversation;
    }

    public void setConversation(AgentConversation conversation) {
        this.conversation = conversation;
    }

    /**
     * Adds the question to the conversation with a new agent turn as its response (the oldest item goes when
     * the conversation is full); null without a question.
     */
    public StudioAssistChatPair appendAgentChatItem(ChatQuestionMessage question, boolean validForConversationHistory) {
        if (question == null) {
            return null;
        }
        // The agent turn takes the question's message id, so the question and its response share
        // one id.
        StudioAssistChatPair pair = new StudioAssistChatPair(question, new AgentMessage(question.getMessageId()),
                List.of(), validForConversationHistory);
        ArrayBlockingQueue<StudioAssistChatItem> messages = conversation.getMessages();
        // Locking the queue keeps this offer and poll loop from interleaving with another append.
        // Example: in a full queue of capacity 3 holding A, B and C, the first offer fails, poll
        // drops A, and the second offer leaves B, C and the pair.
        synchronized (messages) {
            while (!messages.offer(pair)) {
                messages.poll();
            }
        }
        return pair;
    }

    public List<McpClient> getMcpClients() {
        return mcpClients;
    }

    public McpClient getMcpClient(String server) {
        // A null server argument matches no client, so the result is null.
        return mcpClients.stream().filter(client -> client.getServer().equals(server)).findFirst().orElse(null);
    }

    public void addMcpClient(McpClient client) {
        mcpClients.add(client);
    }

    /**
     * The client whose authorization waits for the callback of this OAuth state.
     */
    public McpClient getMcpClientByOAuthState(String state) {
        // A null state, or a client with no Authorization, never matches. Pending requests are
        // keyed by OAuth state.
        return mcpClients.stream()
                .filter(client -> client.getAuthorization() != null
                        && state != null && client.getAuthorization().getRequests().containsKey(state))
                .findFirst().orElse(null);
    }

    public List<Entity> getEntityModifications() {
        return entityModifications;
    }

    public int getTurnCounter() {
        return turnCounter.get();
    }

    public void incrementTurnCounter() {
        turnCounter.incrementAndGet();
    }

    public IToolEnvironmentManager getToolEnvironmentManager() {
        return toolEnvironmentManager;
    }

    public void setToolEnvironmentManager(IToolEnvironmentManager toolEnvironmentManager) {
        this.toolEnvironmentManager = toolEnvironmentManager;
    }

    public CapabilityManifest getCapabilityManifest() {
        return capabilityManifest;
    }

    public void setCapabilityManifest(CapabilityManifest capabilityManifest) {
        this.capabilityManifest = capabilityManifest;
    }

    public MultiPhaseExecutionPlan getMultiPhaseExecutionPlan() {
        return multiPhaseExecutionPlan;
    }

    public void setMultiPhaseExecutionPlan(MultiPhaseExecutionPlan multiPhaseExecutionPlan) {
        this.multiPhaseExecutionPlan = multiPhaseExecutionPlan;
    }

    public boolean isAllServersLoaded() {
        return allServersLoaded;
    }

    public void setAllServersLoaded(boolean allServersLoaded) {
        this.allServersLoaded = allServersLoaded;
    }
}
