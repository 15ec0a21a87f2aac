/*
 * Works on the session's list of recorded entity changes, resolving each entity's path against the
 * project folder from ToolManager. Undoing writes the previous bytes back or deletes the file, and
 * removes the entry only after the disk step succeeded; reviewing only removes the entry. The
 * per-message variants pick the entries whose message id matches the agent message.
 */
package com.evvania.katalon.ai.services;

import com.evvania.katalon.ai.core.model.agent.AgentMessage;
import com.evvania.katalon.ai.core.model.agent.AgentSession;
import com.evvania.katalon.ai.core.model.agent.Entity;
import com.evvania.katalon.ai.core.services.IEntityModificationService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Undoes a recorded change (the file gets its content back, or goes when the agent created it) or keeps it;
 * either way the change leaves the session's list.
 */
@Creatable
public class EntityModificationService implements IEntityModificationService {

    private static final Logger logger = LoggerFactory.getLogger(EntityModificationService.class);

    @Override
    public boolean undoEntityModification(AgentSession session, Entity entity) {
        Path project = ToolManager.getProjectFolder();
        // With no open project, or for an entity not in the session's list, nothing is touched and
        // false is returned.
        if (project == null || !session.getEntityModifications().contains(entity)) {
            return false;
        }
        Path file = project.resolve(entity.getPath());
        try {
            // A null previous content marks a file the agent created, so undoing deletes it; an
            // already missing file counts as done.
            if (entity.getPreviousContent() == null) {
                Files.deleteIfExists(file);
            } else {
                // Parent folders are created first, so a file whose folder no longer exists can
                // still be restored.
                Files.createDirectories(file.getParent());
                Files.write(file, entity.getPreviousContent());
            }
        } catch (IOException e) {
            logger.error("Cannot undo the change of {}", file, e);
            // The entry stays in the list, so the undo can be tried again.
            return false;
        }
        return session.getEntityModifications().remove(entity);
    }

    @Override
    public boolean markEntityModificationReviewed(AgentSession session, Entity entity) {
        return session.getEntityModifications().remove(entity);
    }

    @Override
    public boolean undoAllEntityModifications(AgentSession session, AgentMessage agentMessage) {
        List<Entity> entities = of(session, agentMessage);
        // reduce, unlike allMatch, does not stop at the first failure, so every change is
        // attempted. For example, with three changes where the second fails, all three are tried
        // and false is returned.
        return !entities.isEmpty() && entities.stream().map(entity -> undoEntityModification(session, entity))
                .reduce(true, Boolean::logicalAnd);
    }

    @Override
    public boolean markAllEntityModificationsReviewed(AgentSession session, AgentMessage agentMessage) {
        List<Entity> entities = of(session, agentMessage);
        return !entities.isEmpty() && session.getEntityModifications().removeAll(entities);
    }

    /**
     * Collects the matches into a new list, so removing entries while undoing does not disturb the
     * iteration.
     */
    private static List<Entity> of(AgentSession session, AgentMessage agentMessage) {
        return session.getEntityModifications().stream()
                .filter(entity -> entity.getMessageId().equals(agentMessage.getMessageId())).toList();
    }
}
