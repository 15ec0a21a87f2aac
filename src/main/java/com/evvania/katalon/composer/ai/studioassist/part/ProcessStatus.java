package com.evvania.katalon.composer.ai.studioassist.part;

/**
 * The stages of answering a question that the chat page shows: reading the workspace context, reading the
 * attached files, generating the answer.
 */
public enum ProcessStatus {
    SYNC_CONTEXT, ANALYZE_FILE, GENERATE_RESPONSE
}
