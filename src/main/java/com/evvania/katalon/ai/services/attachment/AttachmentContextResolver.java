/*
 * Decides how each attachment of a question goes to the model. For each conversation and file path
 * it remembers the modification time last sent whole and the turn it was sent at, where the turn
 * is the number of question–answer pairs already in the history. An unchanged file seen at an
 * earlier turn becomes a pointer to that turn. A new or changed file, or one whose entry was
 * removed, is embedded whole and recorded. Inline images and files are passed through, and an
 * unreadable path is an error.
 */
package com.evvania.katalon.ai.services.attachment;

import com.evvania.katalon.ai.core.model.attachment.ResolvedAttachment;
import com.evvania.katalon.ai.core.model.attachment.ResolvedAttachment.Action;
import com.evvania.katalon.ai.core.model.attachment.ResolvedAttachment.ContextEntry;
import com.evvania.katalon.ai.core.model.chat.ImageChatAttachment;
import com.evvania.katalon.ai.core.model.chat.InlineFileChatAttachment;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAttachment;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatItem;
import com.evvania.katalon.ai.core.model.chat.StudioAssistChatPair;
import com.evvania.katalon.ai.core.model.config.StudioAssistConfig;
import com.evvania.katalon.ai.core.services.attachment.IAttachmentContextResolver;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.e4.core.di.annotations.Creatable;

import jakarta.inject.Singleton;

/**
 * Remembers, per conversation, which version of each file was sent whole and at which turn (the number of
 * pairs before it). A file sent again unchanged becomes a pointer to that turn; a changed or forgotten one is
 * sent whole again; inline images and files are always sent.
 */
@Creatable
@Singleton
public class AttachmentContextResolver implements IAttachmentContextResolver {

    /**
     * Maps a conversation id to file paths, and each path to the entry of its last full send.
     */
    private final Map<String, Map<String, ContextEntry>> registry = new ConcurrentHashMap<>();

    @Override
    public void removeEntries(String conversationId, List<String> filePaths) {
        // An unknown conversation or a null list changes nothing; once an entry is removed, the
        // next send of that file embeds it whole.
        Map<String, ContextEntry> entries = registry.get(conversationId);
        if (entries != null && filePaths != null) {
            filePaths.forEach(entries::remove);
        }
    }

    @Override
    public void clearRegistry(String conversationId) {
        registry.remove(conversationId);
    }

    @Override
    public List<ResolvedAttachment> resolveAttachments(String conversationId,
            List<StudioAssistChatAttachment> attachments, List<StudioAssistChatItem> history,
            StudioAssistConfig config) {
        List<ResolvedAttachment> resolved = new ArrayList<>();
        // Returns before touching the registry, so no conversation map is created for a question
        // without attachments.
        if (attachments == null || attachments.isEmpty()) {
            return resolved;
        }
        // Only pairs are counted, e.g. three earlier pairs give turn 3; history must not be null
        // here.
        int turnIndex = (int) history.stream().filter(StudioAssistChatPair.class::isInstance).count();
        Map<String, ContextEntry> entries = registry.computeIfAbsent(conversationId, id -> new ConcurrentHashMap<>());
        for (StudioAssistChatAttachment attachment : attachments) {
            if (attachment instanceof ImageChatAttachment || attachment instanceof InlineFileChatAttachment) {
                resolved.add(new ResolvedAttachment(Action.SKIP_REFERENCE, attachment, null));
                continue;
            }
            // A missing or unreadable path is reported as an error, and its entry, if any, is
            // kept.
            if (attachment.getFilePath() == null || !Files.isReadable(Paths.get(attachment.getFilePath()))) {
                resolved.add(new ResolvedAttachment(Action.ERROR, attachment, null));
                continue;
            }
            // A missing date counts as -1, so two undated sends of the same path match.
            long modified = attachment.getDateModified() == null ? -1 : attachment.getDateModified().getTime();
            ContextEntry entry = entries.get(attachment.getFilePath());
            // Example: a file sent whole at turn 2 and sent unchanged at turn 5 becomes a pointer
            // to that entry. Because the earlier turn is required, a file listed twice in one
            // question is embedded both times: after the first, its entry already holds this very
            // turn.
            if (entry != null && entry.getDateModified() == modified && entry.getLastResolvedTurnIndex() < turnIndex) {
                resolved.add(new ResolvedAttachment(Action.POINTER_FILE_REFERENCE_AT_TURN_INDEX, attachment, entry));
            } else {
                // Any older entry is overwritten, so later pointers lead to this turn.
                entries.put(attachment.getFilePath(), new ContextEntry(modified, turnIndex));
                resolved.add(new ResolvedAttachment(Action.EMBED_FULL_CONTENT, attachment, null));
            }
        }
        return resolved;
    }
}
