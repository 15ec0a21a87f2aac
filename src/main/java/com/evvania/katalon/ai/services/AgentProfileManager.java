package com.evvania.katalon.ai.services;

import com.evvania.katalon.ai.core.model.chat.AgentProfile;
import com.evvania.katalon.ai.core.services.IAgentProfileManager;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.entity.project.ProjectEntity;

import java.io.File;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * A profile's files are in its settings folder (see {@link AgentSettingsStore}): its system prompt is
 * prompt.md there.
 */
@Creatable
public class AgentProfileManager implements IAgentProfileManager {

    @Override
    public File getPromptFile(String profileName) {
        ProjectEntity project = ProjectController.getInstance().getCurrentProject();
        return new File(AgentSettingsStore.getFolder(project != null ? project.getLocation() : null,
                new AgentProfile(profileName)), "prompt.md");
    }
}
