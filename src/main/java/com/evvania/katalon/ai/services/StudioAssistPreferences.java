/*
 * Stores three things together in one JSON file: the assistant configuration, the custom prompts
 * for each prompt type, and the auto-tag setting. Each getter loads the whole file and picks its
 * part. Each setter loads the file, replaces one part and writes everything back, so the other
 * parts survive. The setters and the private load are synchronized on the instance, so two setters
 * on one instance do not interleave their read-modify-write. A missing file reads as empty
 * settings.
 */
package com.evvania.katalon.ai.services;

import com.evvania.katalon.ai.core.model.config.AiAutoTagConfig;
import com.evvania.katalon.ai.core.model.config.StudioAssistConfig;
import com.evvania.katalon.ai.core.model.exception.StudioAssistLoadingConfigException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistSavingConfigException;
import com.evvania.katalon.ai.core.model.prompt.PromptType;
import com.evvania.katalon.ai.core.preferences.IStudioAssistPreferences;
import com.evvania.katalon.constants.GlobalStringConstants;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Keeps the settings as JSON in the user's application folder (studio-assist.json); each call reads or
 * writes the file, so every reader sees the last save.
 */
@Creatable
public class StudioAssistPreferences implements IStudioAssistPreferences {

    /**
     * Unknown fields are ignored on reading, so a file with extra keys still loads; null fields
     * are left out on writing, and the output is indented.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .enable(SerializationFeature.INDENT_OUTPUT).setSerializationInclusion(JsonInclude.Include.NON_NULL);

    /** The file's content. */
    public static class Settings {
        public StudioAssistConfig config;

        /**
         * Starts empty, so a file without prompts still answers lookups with null rather than
         * failing.
         */
        public Map<PromptType, String> customPrompts = new EnumMap<>(PromptType.class);

        public AiAutoTagConfig aiAutoTag;
    }

    @Override
    public StudioAssistConfig getConfig() throws StudioAssistLoadingConfigException {
        return load().config;
    }

    @Override
    public synchronized void saveConfig(StudioAssistConfig config) throws StudioAssistSavingConfigException {
        Settings settings = loadForSave();
        settings.config = config;
        save(settings);
    }

    @Override
    public String getSavedCustomPrompt(PromptType promptType) throws StudioAssistLoadingConfigException {
        return load().customPrompts.get(promptType);
    }

    @Override
    public synchronized void setCustomPromptContentTemplate(PromptType promptType, String content)
            throws StudioAssistSavingConfigException {
        Settings settings = loadForSave();
        settings.customPrompts.put(promptType, content);
        save(settings);
    }

    @Override
    public AiAutoTagConfig getStudioAssistAiAutoTagSetting() throws StudioAssistLoadingConfigException {
        // A file without the auto-tag part yields a fresh default config, never null.
        AiAutoTagConfig config = load().aiAutoTag;
        return config != null ? config : new AiAutoTagConfig();
    }

    @Override
    public synchronized void saveStudioAssistAiAutoTagSetting(AiAutoTagConfig aiAutoTagSetting)
            throws StudioAssistSavingConfigException {
        Settings settings = loadForSave();
        settings.aiAutoTag = aiAutoTagSetting;
        save(settings);
    }

    private File getFile() {
        return new File(GlobalStringConstants.APP_USER_DIR_LOCATION, "studio-assist.json");
    }

    private synchronized Settings load() throws StudioAssistLoadingConfigException {
        File file = getFile();
        // When no regular file is at the path, empty settings come back: null config and auto-tag,
        // and no custom prompts.
        if (!file.isFile()) {
            return new Settings();
        }
        try {
            return MAPPER.readValue(file, Settings.class);
        } catch (IOException e) {
            throw new StudioAssistLoadingConfigException("Cannot read " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * A read failure during a save is rethrown as the saving exception, keeping the load error's
     * message and cause.
     */
    private Settings loadForSave() throws StudioAssistSavingConfigException {
        try {
            return load();
        } catch (StudioAssistLoadingConfigException e) {
            throw new StudioAssistSavingConfigException(e.getMessage(), e);
        }
    }

    private void save(Settings settings) throws StudioAssistSavingConfigException {
        File file = getFile();
        try {
            // Creates the folder on the first save; if it cannot be made, the write below fails
            // and is reported as a saving error.
            file.getParentFile().mkdirs();
            MAPPER.writeValue(file, settings);
        } catch (IOException e) {
            throw new StudioAssistSavingConfigException("Cannot write " + file + ": " + e.getMessage(), e);
        }
    }
}
