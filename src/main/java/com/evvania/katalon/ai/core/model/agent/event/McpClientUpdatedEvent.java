/*
 * An event carrying the changed client and the name of its profile; post builds one and hands it
 * to the Eclipse event broker under TOPIC, so subscribers to that topic receive the event object
 * itself.
 */
package com.evvania.katalon.ai.core.model.agent.event;

import com.evvania.katalon.ai.core.model.agent.McpClient;

import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * An MCP client of an agent profile changed its status or its authorization.
 */
public class McpClientUpdatedEvent {

    /**
     * Public so subscribers can register for the topic without holding an event.
     */
    public static final String TOPIC = "STUDIOASSIST_MCP_CLIENT_UPDATED";

    private final McpClient client;

    private final String agentProfileName;

    private McpClientUpdatedEvent(McpClient client, String agentProfileName) {
        this.client = client;
        this.agentProfileName = agentProfileName;
    }

    public static McpClientUpdatedEvent create(McpClient client, String agentProfileName) {
        return new McpClientUpdatedEvent(client, agentProfileName);
    }

    /**
     * IEventBroker.post delivers asynchronously, so the handlers may run after this method
     * returns.
     */
    public static void post(McpClient client, String agentProfileName, IEventBroker eventBroker) {
        McpClientUpdatedEvent event = create(client, agentProfileName);
        eventBroker.post(event.getTopic(), event);
    }

    public String getTopic() {
        return TOPIC;
    }

    public McpClient getClient() {
        return client;
    }

    public String getAgentProfileName() {
        return agentProfileName;
    }
}
