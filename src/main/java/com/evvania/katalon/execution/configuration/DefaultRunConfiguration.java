/*
 * A fixed run configuration that carries only the project directory. Its name is always "Default",
 * its properties are an empty immutable map, and it has no execution profile.
 */
package com.evvania.katalon.execution.configuration;

import com.evvania.katalon.configuration.core.interfaces.IRunConfiguration;
import com.evvania.katalon.entity.file.IFileEntity;

import java.util.Map;

/**
 * The run configuration of a run that names no -browserType: the project alone, no driver.
 */
public class DefaultRunConfiguration implements IRunConfiguration {

    public static final String NAME = "Default";

    private final String projectDir;

    public DefaultRunConfiguration(String projectDir) {
        this.projectDir = projectDir;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getProjectDir() {
        return projectDir;
    }

    @Override
    public Map<String, Object> getProperties() {
        // Map.of() is immutable, so a caller that tries to add properties gets
        // UnsupportedOperationException.
        return Map.of();
    }

    @Override
    public IFileEntity getExecutionProfile() {
        // Null stands for no execution profile, and callers must allow for it.
        return null;
    }
}
