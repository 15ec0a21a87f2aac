/*
 * Loads a project's Azure DevOps settings from a properties file once, when the store is built,
 * and serves typed views of them: switches, numbers, an enum, lists and JSON-decoded objects.
 * Getters read only the in-memory Properties, so a store shows the file as it was at construction.
 * getStore builds a fresh store on every call. The two mapping setters change the in-memory copy
 * and then rewrite the whole file, including keys they did not touch. Missing or blank values fall
 * back to defaults, except the project and the test run name, which can come back null.
 */
package com.evvania.katalon.integration.azure.setting;

import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.core.setting.ReportFormatType;
import com.evvania.katalon.entity.project.ProjectEntity;
import com.evvania.katalon.integration.azure.model.AzureCredential;
import com.evvania.katalon.integration.azure.model.AzureProjectRef;
import com.evvania.katalon.integration.azure.model.AzureTestPlanRef;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * A project's Azure DevOps settings, kept in the project's
 * settings/internal/com.evvania.katalon.integration.azure.properties: the switches "enabled", "autoSubmitTestRun",
 * "submitMultipleTestPoints", "overrideExistingAutomationFields", "includeAttachment"; "credential" ({"serverUrl",
 * "token"}), "project" ({"id", "name"}) and "testPlans" ([{"id"}]) as JSON; "testRunName", "buildDefinitionId" and
 * "releaseDefinitionId" (-1: none); "attachmentSendingType" and "attachmentFileTypes" (e.g. "HTML,LOG"); and the
 * mappings "executionStatusMappings" and "testConfigurationMappings" as JSON.
 */
public class AzureSettingStore {

    /**
     * Relative to the project folder; save creates the parent folders when they are missing.
     */
    private static final String SETTINGS_FILE = "settings/internal/com.evvania.katalon.integration.azure.properties";

    /**
     * One Gson instance both decodes the JSON values and encodes the mappings on save.
     */
    private static final Gson GSON = new Gson();

    private final File file;

    /**
     * The in-memory copy of the file; it stays empty when the file is absent, so every getter then
     * returns its default.
     */
    private final Properties properties = new Properties();

    public AzureSettingStore(String projectFolder) {
        file = new File(projectFolder, SETTINGS_FILE);
        // A missing file is not an error: the store just starts empty. A failed read is rethrown
        // unchecked, so the constructor declares no IOException.
        if (file.isFile()) {
            try (FileInputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * The settings of the open project; null when no project is open.
     */
    public static AzureSettingStore getStore() {
        // Each call re-reads the file, so a store fetched earlier does not see later saves made
        // through another store.
        ProjectEntity project = ProjectController.getInstance().getCurrentProject();
        return project == null ? null : new AzureSettingStore(project.getFolderLocation());
    }

    public boolean isIntegrationEnabled() {
        return isTrue("enabled");
    }

    public boolean isAutoSubmitTestRunEnabled() {
        return isTrue("autoSubmitTestRun");
    }

    public boolean isSubmitMultipleTestPointsEnabled() {
        return isTrue("submitMultipleTestPoints");
    }

    public boolean isOverrideExistingAutomationFieldsEnabled() {
        return isTrue("overrideExistingAutomationFields");
    }

    public boolean isIncludeAttachmentEnabled() {
        return isTrue("includeAttachment");
    }

    /**
     * Never null: blank server and token when none is set.
     */
    public AzureCredential getCredential() {
        AzureCredential credential = read("credential", AzureCredential.class);
        // read returns null for a missing or blank key, which is replaced here by a blank
        // credential.
        return credential != null ? credential : new AzureCredential("", "");
    }

    public AzureProjectRef getIntegratedProject() {
        // Unlike the credential and the plans, this has no default and is null when unset.
        return read("project", AzureProjectRef.class);
    }

    public AzureTestPlanRef[] getAzureTestPlans() {
        AzureTestPlanRef[] testPlans = read("testPlans", AzureTestPlanRef[].class);
        // An empty array stands in for no saved plans, so callers can loop without a null check.
        return testPlans != null ? testPlans : new AzureTestPlanRef[0];
    }

    public String getTestRunName() {
        return properties.getProperty("testRunName");
    }

    public int getBuildDefinitionId() {
        // NumberUtils.toInt gives -1 for missing or non-numeric text, so "42" gives 42 and "abc"
        // gives -1, the value for none.
        return NumberUtils.toInt(properties.getProperty("buildDefinitionId"), -1);
    }

    public int getReleaseDefinitionId() {
        return NumberUtils.toInt(properties.getProperty("releaseDefinitionId"), -1);
    }

    public AzureAttachmentSendingType getAttachmentSendingType() {
        String type = properties.getProperty("attachmentSendingType");
        // The trimmed text must match a constant name exactly, case included, or valueOf throws
        // IllegalArgumentException; "send_if_fails", for example, fails.
        return StringUtils.isBlank(type) ? AzureAttachmentSendingType.SEND_ALWAYS
                : AzureAttachmentSendingType.valueOf(type.trim());
    }

    public List<ReportFormatType> getAttachmentFileTypes() {
        List<ReportFormatType> types = new ArrayList<>();
        // split treats each comma and each space as a separator and drops empty tokens, so "HTML,
        // LOG" and "HTML,,LOG" both give [HTML, LOG], and a missing key gives an empty list; an
        // unknown name makes valueOf throw.
        for (String type : StringUtils.split(properties.getProperty("attachmentFileTypes", ""), ", ")) {
            types.add(ReportFormatType.valueOf(type));
        }
        return types;
    }

    public List<ExecutionStatusMapping> getExecutionStatusMappings() {
        List<ExecutionStatusMapping> mappings = read("executionStatusMappings",
                new TypeToken<List<ExecutionStatusMapping>>() {
                }.getType());
        // The defaults apply only when the key is missing or blank; a saved "[]" stays an empty
        // list.
        return mappings != null ? mappings : getDefaultExecutionStatusMappings();
    }

    /**
     * Each status as the Azure outcome of the same meaning.
     */
    public List<ExecutionStatusMapping> getDefaultExecutionStatusMappings() {
        // Wrapped in an ArrayList so callers can change the returned list, which List.of alone
        // would not allow.
        return new ArrayList<>(List.of(new ExecutionStatusMapping("PASSED", "Passed"),
                new ExecutionStatusMapping("FAILED", "Failed"), new ExecutionStatusMapping("ERROR", "Error"),
                new ExecutionStatusMapping("INCOMPLETE", "Aborted")));
    }

    public void setExecutionStatusMappings(List<ExecutionStatusMapping> mappings) throws IOException {
        properties.setProperty("executionStatusMappings", GSON.toJson(mappings));
        // save writes every property in memory, not only the one just set.
        save();
    }

    public List<TestConfigurationMapping> getTestConfigurationMappings() {
        List<TestConfigurationMapping> mappings = read("testConfigurationMappings",
                new TypeToken<List<TestConfigurationMapping>>() {
                }.getType());
        return mappings != null ? mappings : getDefaultTestConfigurationMappings();
    }

    /**
     * The runs of all run configurations, for a test configuration yet to be chosen.
     */
    public List<TestConfigurationMapping> getDefaultTestConfigurationMappings() {
        // The id is null, and ExecutionMappingUtil drops null ids, so this default gives no
        // configurations until an id is chosen.
        return new ArrayList<>(List.of(new TestConfigurationMapping(TestConfigurationMapping.ALL, null)));
    }

    public void setTestConfigurationMappings(List<TestConfigurationMapping> mappings) throws IOException {
        properties.setProperty("testConfigurationMappings", GSON.toJson(mappings));
        save();
    }

    private void save() throws IOException {
        // The result of mkdirs is ignored; if the folder cannot be made, opening the stream below
        // throws instead.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Replaces the whole file with the current properties; a null comment adds no comment
            // text of its own.
            properties.store(out, null);
        }
    }

    /**
     * Only "true", in any case, counts as on; a missing key or any other text is off.
     */
    private boolean isTrue(String key) {
        return Boolean.parseBoolean(properties.getProperty(key));
    }

    private <T> T read(String key, Type type) {
        String json = properties.getProperty(key);
        // Blank text counts as unset; malformed JSON makes Gson throw, and that is not caught
        // here.
        return StringUtils.isBlank(json) ? null : GSON.fromJson(json, type);
    }
}
