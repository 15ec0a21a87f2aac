package com.evvania.katalon.ai.core.services;

import com.evvania.katalon.ai.core.model.agent.AgentMessage;
import com.evvania.katalon.ai.core.model.agent.AgentSession;
import com.evvania.katalon.ai.core.model.agent.Entity;

/**
 * The project files that agent turns changed: undo a change, or keep it (mark it reviewed); true when it was
 * done.
 */
public interface IEntityModificationService {

    boolean undoEntityModification(AgentSession session, Entity entity);

    boolean markEntityModificationReviewed(AgentSession session, Entity entity);

    boolean undoAllEntityModifications(AgentSession session, AgentMessage agentMessage);

    boolean markAllEntityModificationsReviewed(AgentSession session, AgentMessage agentMessage);
}
