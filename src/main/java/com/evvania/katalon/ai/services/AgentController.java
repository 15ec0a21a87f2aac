package com.evvania.katalon.ai.services;

import com.evvania.katalon.ai.core.context.IAgentSessionContext;
import com.evvania.katalon.ai.core.controller.IAgentController;
import com.evvania.katalon.ai.core.model.chat.AgentProfile;

import jakarta.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Starts the chat's agent sessions, on the default agent profile.
 */
@Creatable
public class AgentController implements IAgentController {

    /** The profile of the chat's agent: its settings, servers and prompt are kept under this name. */
    public static final String DEFAULT_AGENT_PROFILE = "default";

    @Inject
    private IEclipseContext context;

    /**
     * A new session whose MCP clients are being connected to the profile's servers.
     */
    @Override
    public IAgentSessionContext createSession() {
        AgentSessionContext session = new AgentSessionContext(new AgentProfile(DEFAULT_AGENT_PROFILE));
        ContextInjectionFactory.inject(session, context);
        return session;
    }
}
