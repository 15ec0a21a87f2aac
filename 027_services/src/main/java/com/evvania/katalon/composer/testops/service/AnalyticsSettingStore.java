package com.evvania.katalon.composer.testops.service;

import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.session.core.model.Organization;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * The open project's test-management integration settings, kept in the project's
 * settings/internal/com.evvania.katalon.integration.analytics.properties: "enabled" and the "organization" (JSON).
 */
public class AnalyticsSettingStore {

    private static final String SETTINGS_FILE = "settings/internal/com.evvania.katalon.integration.analytics.properties";

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final Properties properties = new Properties();

    private AnalyticsSettingStore(String projectFolder) throws IOException {
        File file = new File(projectFolder, SETTINGS_FILE);
        if (file.isFile()) {
            try (FileInputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
    }

    /**
     * The settings of the open project; null when no project is open or its settings cannot be read.
     */
    public static AnalyticsSettingStore getStore() {
        ProjectEntity project = ProjectController.getInstance().getCurrentProject();
        try {
            return project == null ? null : new AnalyticsSettingStore(project.getFolderLocation());
        } catch (IOException e) {
            return null;
        }
    }

    public boolean isIntegrationEnabled() {
        return Boolean.parseBoolean(properties.getProperty("enabled"));
    }

    public Organization getOrganization() {
        String json = properties.getProperty("organization");
        try {
            return StringUtils.isBlank(json) ? null : MAPPER.readValue(json, Organization.class);
        } catch (IOException e) {
            return null;
        }
    }
}
