package com.evvania.katalon.composer.testops.service;

import com.evvania.katalon.constants.GlobalStringConstants;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.session.core.model.Organization;
import com.evvania.katalon.session.core.model.Project;
import com.evvania.katalon.testops.core.model.AnalyticsProject;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

/**
 * A project's test-management integration settings, kept in the project's
 * settings/internal/com.evvania.katalon.integration.analytics.properties: "enabled", the server ("serverEndpoint"),
 * the user who signs in ("email"; a "password" is read, but a saved one goes to the secure storage), the
 * "organization" and "project" (JSON), "autoUploadReports" and "testCloudIntegrationEnabled".
 */
public class AnalyticsSettingStore {

    private static final String SETTINGS_FILE = "settings/internal/com.evvania.katalon.integration.analytics.properties";

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final File file;

    private final Properties properties = new Properties();

    /**
     * The settings of the project in the folder; none when it has no settings file yet.
     */
    public AnalyticsSettingStore(String projectFolder) {
        file = new File(projectFolder, SETTINGS_FILE);
        if (file.isFile()) {
            try (FileInputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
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
        } catch (UncheckedIOException e) {
            return null;
        }
    }

    public boolean isIntegrationEnabled() {
        return Boolean.parseBoolean(properties.getProperty("enabled"));
    }

    public Organization getOrganization() {
        return read("organization", Organization.class);
    }

    public String getServerEndpoint() {
        return properties.getProperty("serverEndpoint");
    }

    public String getEmail() {
        return properties.getProperty("email");
    }

    /**
     * The saved password, from the user's secure storage; else one written into the settings file.
     */
    public String getPassword() {
        try {
            String password = secureNode().get("password", null);
            return password != null ? password : properties.getProperty("password");
        } catch (IOException | StorageException e) {
            return properties.getProperty("password");
        }
    }

    public AnalyticsProject getProject() {
        return read("project", AnalyticsProject.class);
    }

    public boolean isAutoUploadReports() {
        return Boolean.parseBoolean(properties.getProperty("autoUploadReports"));
    }

    public boolean isTestCloudIntegrationEnabled() {
        return Boolean.parseBoolean(properties.getProperty("testCloudIntegrationEnabled"));
    }

    /**
     * Keeps who signs in: a blank email signs in with the signed-in user of the program. The password goes to the
     * user's secure storage, not into the project's file, which may be shared.
     */
    public void setAuthentication(String serverEndpoint, String email, String password, Organization organization)
            throws IOException {
        put("serverEndpoint", serverEndpoint);
        put("email", email);
        put("password", null);
        ISecurePreferences secure = secureNode();
        try {
            if (password == null) {
                secure.remove("password");
            } else {
                secure.put("password", password, true);
            }
        } catch (StorageException e) {
            throw new IOException(e);
        }
        secure.flush();
        put("organization", organization == null ? null : MAPPER.writeValueAsString(organization));
    }

    /**
     * Keeps the project the runs go to; no project turns the integration off.
     */
    public void setProject(Project project, boolean autoUploadReports) throws IOException {
        put("enabled", String.valueOf(project != null));
        put("project", project == null ? null : MAPPER.writeValueAsString(project));
        put("autoUploadReports", String.valueOf(autoUploadReports));
    }

    public void save() throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
    }

    private void put(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }

    /**
     * This project's node in the secure storage ~/.katalon/analytics/secure.
     */
    private ISecurePreferences secureNode() throws IOException {
        ISecurePreferences root = SecurePreferencesFactory.open(new File(GlobalStringConstants.APP_USER_DIR_LOCATION,
                "analytics" + File.separator + "secure").toURI().toURL(), null);
        if (root == null) {
            throw new IOException("The secure storage cannot be opened");
        }
        return root.node(URLEncoder.encode(file.getAbsolutePath(), StandardCharsets.UTF_8));
    }

    private <T> T read(String key, Class<T> type) {
        String json = properties.getProperty(key);
        try {
            return StringUtils.isBlank(json) ? null : MAPPER.readValue(json, type);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Whether the project names its own user (an email) instead of the program's signed-in one.
     */
    public boolean isOverrideAuthentication() {
        return StringUtils.isNotBlank(getEmail());
    }

    public String getEmailOnPremise() {
        return getEmail();
    }

    public String getPasswordOnPremise() {
        return getPassword();
    }
}
