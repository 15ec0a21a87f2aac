package com.evvania.katalon.core.configuration;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * The execution settings of the run being looked at, read from its execution settings file: {"Name": the run
 * configuration, "execution": {"general": {...}}}.
 */
public class RunConfiguration {

    private static Map<String, Object> executionSettings = Map.of();

    private RunConfiguration() {
    }

    public static synchronized void setExecutionSettingFile(String executionSettingFile) {
        try {
            executionSettings = new Gson().fromJson(
                    Files.readString(Paths.get(executionSettingFile), StandardCharsets.UTF_8),
                    new TypeToken<Map<String, Object>>() {
                    }.getType());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized Object getProperty(String name) {
        return executionSettings.get(name);
    }

    /**
     * The "general" execution settings; empty when there are none.
     */
    @SuppressWarnings("unchecked")
    public static synchronized Map<String, Object> getExecutionGeneralProperties() {
        Object execution = executionSettings.get("execution");
        Object general = execution instanceof Map ? ((Map<String, Object>) execution).get("general") : null;
        return general instanceof Map ? (Map<String, Object>) general : Map.of();
    }
}
