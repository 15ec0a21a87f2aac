/*
 * Reads and writes the chat's boolean settings in one preference node through static methods,
 * keeping no state of its own. Every read and write first gets the store from getStore, which also
 * registers the defaults. Each write goes through set, which saves the store at once, so callers
 * need no separate save step.
 */
package com.evvania.katalon.core.setting;

import com.evvania.katalon.preferences.internal.PreferenceStoreManager;
import com.evvania.katalon.preferences.internal.ScopedPreferenceStore;

import java.io.IOException;

/**
 * The chat's own settings, in the AI preferences: which parts of the project go with questions as context (the
 * object repository, the custom keywords, the file in view), whether the chat suggests follow-up questions, and
 * whether the attach button still shows its badge (until the user first attaches a file).
 */
public class StudioAssistSetting {

    public static final String PREFERENCE_NODE = "com.evvania.katalon.composer.ai";

    public static final String PROJECT_CONTEXT_OBJECT_REPOSITORIES = "studioAssist.projectContext.objectRepositories";

    public static final String PROJECT_CONTEXT_CUSTOM_KEYWORDS = "studioAssist.projectContext.customKeywords";

    public static final String INCLUDE_CURRENT_FILE = "studioAssist.includeCurrentFile";

    public static final String FOLLOW_UP_QUESTION = "studioAssist.followUpQuestion";

    public static final String ATTACHMENT_BADGE_HIDDEN = "studioAssist.attachmentBadgeHidden";

    private StudioAssistSetting() {
    }

    private static ScopedPreferenceStore getStore() {
        ScopedPreferenceStore store = PreferenceStoreManager.getPreferenceStore(PREFERENCE_NODE);
        // Only these three keys default to true; the follow-up and badge keys get no default here,
        // so they read as whatever the store gives for an unset boolean.
        store.setDefault(PROJECT_CONTEXT_OBJECT_REPOSITORIES, true);
        store.setDefault(PROJECT_CONTEXT_CUSTOM_KEYWORDS, true);
        store.setDefault(INCLUDE_CURRENT_FILE, true);
        return store;
    }

    public static boolean isProjectContextObjectRepositoriesEnabled() {
        return getStore().getBoolean(PROJECT_CONTEXT_OBJECT_REPOSITORIES);
    }

    public static boolean isProjectContextCustomKeywordsEnabled() {
        return getStore().getBoolean(PROJECT_CONTEXT_CUSTOM_KEYWORDS);
    }

    public static boolean isIncludeCurrentFile() {
        return getStore().getBoolean(INCLUDE_CURRENT_FILE);
    }

    /**
     * Stores the given value rather than flipping the current one, and saves it at once.
     */
    public static void toggleIncludeCurrentFile(boolean includeCurrentFile) {
        set(INCLUDE_CURRENT_FILE, includeCurrentFile);
    }

    public static boolean isFollowUpQuestionEnabled() {
        return getStore().getBoolean(FOLLOW_UP_QUESTION);
    }

    public static boolean shouldDisplayAttachmentBadge() {
        // Negated because the key records that the badge is hidden; in this class it is only ever
        // set to true, so once hidden the badge stays hidden.
        return !getStore().getBoolean(ATTACHMENT_BADGE_HIDDEN);
    }

    public static void setToHideAttachmentBadge() {
        set(ATTACHMENT_BADGE_HIDDEN, true);
    }

    private static void set(String key, boolean value) {
        ScopedPreferenceStore store = getStore();
        store.setValue(key, value);
        try {
            store.save();
        } catch (IOException e) {
            // The checked IOException is wrapped in an unchecked IllegalStateException so the
            // public setters need no throws clause, and callers who must survive a failed save
            // have to catch it.
            throw new IllegalStateException("Cannot save the chat's settings", e);
        }
    }
}
