package com.evvania.katalon.ai.core.model.attachment;

import com.evvania.katalon.ai.core.model.chat.StudioAssistChatAttachment;

/**
 * What to send for one attachment of the current question, and, for a pointer, the entry of the turn that
 * already carried the file.
 */
public record ResolvedAttachment(Action action, StudioAssistChatAttachment attachment, ContextEntry contextEntry) {

    public enum Action {
        /** The file is new or changed: send it whole. */
        EMBED_FULL_CONTENT,
        /** The attachment is not a file the conversation can point back to (inline input): send it. */
        SKIP_REFERENCE,
        /** The same version was sent at an earlier turn: point to that turn. */
        POINTER_FILE_REFERENCE_AT_TURN_INDEX,
        /** The file cannot be read. */
        ERROR
    }

    /**
     * A file sent whole in a conversation: the version sent and the turn that carried it.
     */
    public static class ContextEntry {

        private final long dateModified;

        private final int lastResolvedTurnIndex;

        public ContextEntry(long dateModified, int lastResolvedTurnIndex) {
            this.dateModified = dateModified;
            this.lastResolvedTurnIndex = lastResolvedTurnIndex;
        }

        public long getDateModified() {
            return dateModified;
        }

        public int getLastResolvedTurnIndex() {
            return lastResolvedTurnIndex;
        }
    }
}
