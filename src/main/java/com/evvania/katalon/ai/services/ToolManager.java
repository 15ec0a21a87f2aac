/*
 * Records which project files a tool call changed. When a call starts, every regular file of the
 * open project outside the skipped top-level folders is read into a snapshot stored under that
 * call. When the call finishes, the snapshot is taken out and compared with a fresh one. Each path
 * whose bytes differ, including files found in only one snapshot, is added to the session's entity
 * modifications with its earlier content. A path the session already holds is left alone, so the
 * content from before the first change is kept.
 */
package com.evvania.katalon.ai.services;

import com.evvania.katalon.ai.core.model.agent.AgentMessage;
import com.evvania.katalon.ai.core.model.agent.AgentSession;
import com.evvania.katalon.ai.core.model.agent.Entity;
import com.evvania.katalon.ai.core.model.agent.ToolCallMessage;
import com.evvania.katalon.ai.core.services.IToolManager;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.entity.project.ProjectEntity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records which files of the open project a tool call changed: the project's files are read before the call
 * and compared after it; each changed, added or removed file becomes an entity modification of the session,
 * with its content from before the agent first touched it, until the user keeps or undoes it.
 */
@Creatable
public class ToolManager implements IToolManager {

    private static final Logger logger = LoggerFactory.getLogger(ToolManager.class);

    /** Folders of build output, libraries and reports, which are no project entities. */
    private static final Set<String> SKIPPED_FOLDERS = Set.of(".git", "bin", "Libs", "Reports");

    /**
     * One snapshot per running tool call, kept from its start until its finish removes it; the map
     * is concurrent, so several calls may be in flight at once.
     */
    private final Map<ToolCallMessage, Map<String, byte[]>> snapshots = new ConcurrentHashMap<>();

    @Override
    public void onToolExecutionStarting(AgentSession session, AgentMessage agentMessage,
            ToolCallMessage toolCallMessage) {
        Path project = getProjectFolder();
        // With no open project no snapshot is stored, so the matching finish returns without
        // recording anything.
        if (project != null) {
            snapshots.put(toolCallMessage, snapshot(project));
        }
    }

    @Override
    public void onToolExecutionFinished(AgentSession session, AgentMessage agentMessage,
            ToolCallMessage toolCallMessage, String textContent, boolean isError) {
        // The snapshot is removed before any check, so it is dropped even when the project has
        // closed since the call started.
        Map<String, byte[]> before = snapshots.remove(toolCallMessage);
        Path project = getProjectFolder();
        if (before == null || project == null) {
            return;
        }
        Map<String, byte[]> after = snapshot(project);
        // The union of both key sets is checked: a file found only after the call was added (its
        // before content is null), and a file found only before was removed (its after content is
        // null).
        Set<String> paths = new HashSet<>(before.keySet());
        paths.addAll(after.keySet());
        for (String path : paths) {
            // A path already recorded keeps its first entity, so a file changed by several calls
            // keeps its content from before the first of them.
            boolean recorded = session.getEntityModifications().stream()
                    .anyMatch(entity -> entity.getPath().equals(path));
            // Arrays.equals treats two nulls as equal and one null as different, so an added file
            // is recorded with null as its earlier content.
            if (!Arrays.equals(before.get(path), after.get(path)) && !recorded) {
                session.getEntityModifications().add(new Entity(path, before.get(path), agentMessage.getMessageId()));
            }
        }
    }

    static Path getProjectFolder() {
        ProjectEntity project = ProjectController.getInstance().getCurrentProject();
        return project != null ? Paths.get(project.getFolderLocation()) : null;
    }

    private static Map<String, byte[]> snapshot(Path project) {
        Map<String, byte[]> files = new HashMap<>();
        // Files.walk descends the whole tree, and the try closes the stream.
        try (Stream<Path> paths = Files.walk(project)) {
            // Only the first path segment is checked: bin/A.class is skipped, Scripts/bin/A.groovy
            // is kept, and a file named bin directly in the root is kept too.
            paths.filter(Files::isRegularFile)
                    .filter(path -> project.relativize(path).getNameCount() == 1
                            || !SKIPPED_FOLDERS.contains(project.relativize(path).getName(0).toString()))
                    .forEach(path -> {
                        try {
                            // The key is the path relative to the project, in the platform's
                            // separator form.
                            files.put(project.relativize(path).toString(), Files.readAllBytes(path));
                        } catch (IOException e) {
                            // An unreadable file is left out of the snapshot, so between two
                            // snapshots it looks added or removed.
                            logger.debug("Cannot read {}", path, e);
                        }
                    });
        } catch (IOException e) {
            // A failed walk still returns what was read so far, which may be nothing.
            logger.warn("Cannot read the project at {}", project, e);
        }
        return files;
    }
}
