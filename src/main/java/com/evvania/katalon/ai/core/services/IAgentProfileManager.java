package com.evvania.katalon.ai.core.services;

import java.io.File;

/**
 * The agent profiles' files.
 */
public interface IAgentProfileManager {

    /** The profile's system prompt (prompt.md); it may not exist. */
    File getPromptFile(String profileName);
}
