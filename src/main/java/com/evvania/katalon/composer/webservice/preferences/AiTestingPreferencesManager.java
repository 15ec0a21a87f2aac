package com.evvania.katalon.composer.webservice.preferences;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evvania.katalon.composer.webservice.constants.ComposerWebserviceMessageConstants;
import com.evvania.katalon.composer.webservice.constants.TestType;
import com.evvania.katalon.composer.webservice.report.CatsReportParser;
import com.evvania.katalon.composer.webservice.viewmodel.AIReportsResponse;
import com.evvania.katalon.composer.webservice.viewmodel.AiTestingPreferences;
import com.evvania.katalon.composer.webservice.viewmodel.ApiCollectionExecutionSummary;
import com.evvania.katalon.composer.webservice.viewmodel.TestResultRun;
import com.evvania.katalon.composer.webservice.viewmodel.TestResultStatistics;
import com.evvania.katalon.composer.webservice.viewmodel.TestResultsData;
import com.evvania.katalon.core.util.internal.NamingUtil;
import com.evvania.katalon.entity.folder.ApiCollectionEntity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps two JSON files per API collection in the collection's AI testing directory.
 * ai_testing_preferences.json holds the configurations and lastUsedConfigId.
 * statistics_result.json holds latestRunId and at most 10 runs, newest first. Per-run report files
 * are named by runId. Except for saveAIAnalysis, public methods log errors and return instead of
 * throwing.
 */
public class AiTestingPreferencesManager {

    private static final Logger logger = LoggerFactory.getLogger(AiTestingPreferencesManager.class);

    private final CatsReportParser catsReportParser;

    private final ObjectMapper objectMapper = createObjectMapper();

    private static final String AI_TESTING_PREFERENCES_FILE_NAME = "ai_testing_preferences.json";
    private static final String RESULT_FILE_NAME = "statistics_result.json";

    private static final String FIELD_PATH = "path";
    private static final String FIELD_LAST_USED_CONFIG_ID = "lastUsedConfigId";
    private static final String FIELD_CONFIGURATIONS = "configurations";
    private static final String FIELD_ID = "id";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_SERVER_URL = "serverUrl";
    private static final String FIELD_TEST_TYPES = "testTypes";
    private static final String FIELD_API_PATHS = "apiPaths";
    private static final String FIELD_HTTP_METHODS = "httpMethods";
    private static final String FIELD_LATEST_RUN_ID = "latestRunId";
    private static final String FIELD_RUNS = "runs";
    private static final String FIELD_RUN_ID = "runId";
    private static final String FIELD_TIMESTAMP = "timestamp";
    private static final String FIELD_EXECUTION_TIME = "executionTime";
    private static final String FIELD_CONFIGURATION = "configuration";
    private static final String FIELD_STATISTICS = "statistics";
    private static final String FIELD_REPORT_PATHS = "reportPaths";
    private static final String FIELD_PASSED_TESTS = "passedTests";
    private static final String FIELD_FAILED_TESTS = "failedTests";
    private static final String FIELD_WARNINGS_TESTS = "warningsTests";
    private static final String FIELD_POSITIVE = "positive";
    private static final String FIELD_NEGATIVE = "negative";
    private static final String FIELD_SECURITY = "security";
    private static final String FIELD_EDGE_CASE = "edgeCase";
    private static final String FIELD_OVERALL = "consolidatedResult";
    private static final String FIELD_PASSED = "passed";
    private static final String FIELD_FAILED = "failed";
    private static final String FIELD_WARNINGS = "warnings";
    private static final String FIELD_CATS_SUMMARY_JSON = "catsSummaryJson";
    private static final String FIELD_AI_ANALYSIS = "aiAnalysis";

    private static final String LOG_RUN_NODE_MISSING_FIELD = "Run node missing '{}' field";

    public AiTestingPreferencesManager() {
        this.catsReportParser = new CatsReportParser();
    }

    private ObjectMapper createObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // These lenient settings only matter when JSON is bound to typed objects. Unknown
        // properties are ignored, and an empty string binds as null for object-typed targets.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
        return mapper;
    }

    /**
     * Silently does nothing without an entity id or a derivable directory. A non-empty
     * configuration id is required, since entries are matched by it.
     */
    public void savePreferences(ApiCollectionEntity apiCollectionEntity, AiTestingPreferences preferences) {
        if (apiCollectionEntity == null || apiCollectionEntity.getId() == null) {
            return;
        }

        if (preferences == null || preferences.id() == null || preferences.id().isEmpty()) {
            logger.warn("Cannot save preferences without a valid configuration ID");
            return;
        }

        String preferencesFilePath = getPreferencesFilePath(apiCollectionEntity);
        if (preferencesFilePath == null) {
            return;
        }

        try {
            File preferencesFile = new File(preferencesFilePath);
            ensureParentDirectoryExists(preferencesFile);

            // If the existing file can't be read or isn't a JSON object, a fresh node is used.
            // Saving then overwrites the file and drops any earlier configurations.
            ObjectNode rootNode = loadOrCreateRootNode(preferencesFile, apiCollectionEntity);
            ArrayNode configurationsArray = getOrCreateConfigurationsArray(rootNode);

            updateOrAddConfiguration(configurationsArray, preferences);

            // loadPreferences returns the configuration named here first, so the last saved one
            // wins.
            rootNode.put(FIELD_LAST_USED_CONFIG_ID, preferences.id());

            objectMapper.writerWithDefaultPrettyPrinter().writeValue(preferencesFile, rootNode);
        } catch (Exception e) {
            logger.error("Failed to save AI testing preferences", e);
        }
    }

    private void ensureParentDirectoryExists(File preferencesFile) {
        File parentDir = preferencesFile.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
    }

    private ObjectNode loadOrCreateRootNode(File preferencesFile, ApiCollectionEntity apiCollectionEntity) {
        if (!preferencesFile.exists()) {
            ObjectNode newNode = objectMapper.createObjectNode();
            // Records the collection's base directory. An existing "path" value is kept as it is
            // on later saves.
            newNode.put(FIELD_PATH, getCollectionPath(apiCollectionEntity));
            return newNode;
        }

        try {
            JsonNode existingNode = objectMapper.readTree(preferencesFile);
            if (existingNode.isObject()) {
                ObjectNode rootNode = (ObjectNode) existingNode;
                if (!rootNode.has(FIELD_PATH)) {
                    rootNode.put(FIELD_PATH, getCollectionPath(apiCollectionEntity));
                }
                return rootNode;
            }
        } catch (Exception e) {
            logger.warn("Failed to read existing preferences: {}", e.getMessage());
        }

        ObjectNode newNode = objectMapper.createObjectNode();
        newNode.put(FIELD_PATH, getCollectionPath(apiCollectionEntity));
        return newNode;
    }

    private ArrayNode getOrCreateConfigurationsArray(ObjectNode rootNode) {
        // A "configurations" value that is not an array is replaced by an empty array, and its
        // content is lost on write.
        if (rootNode.has(FIELD_CONFIGURATIONS) && rootNode.get(FIELD_CONFIGURATIONS).isArray()) {
            return (ArrayNode) rootNode.get(FIELD_CONFIGURATIONS);
        }

        ArrayNode configurationsArray = objectMapper.createArrayNode();
        rootNode.set(FIELD_CONFIGURATIONS, configurationsArray);
        return configurationsArray;
    }

    private void updateOrAddConfiguration(ArrayNode configurationsArray, AiTestingPreferences preferences) {
        int existingIndex = -1;
        for (int i = 0; i < configurationsArray.size(); i++) {
            JsonNode config = configurationsArray.get(i);
            // Matching is by the id's text, and only the first match is replaced. Later duplicates
            // with the same id are left untouched.
            if (config.has(FIELD_ID) && preferences.id().equals(config.get(FIELD_ID).asText())) {
                existingIndex = i;
                break;
            }
        }

        // The entry is rebuilt from preferences alone and replaces the old one whole. Fields that
        // are null or empty in preferences disappear from the file, including a runId set earlier
        // by updateConfigurationRunId.
        ObjectNode configNode = createConfigurationNode(preferences);

        if (existingIndex >= 0) {
            configurationsArray.set(existingIndex, configNode);
        } else {
            configurationsArray.add(configNode);
        }
    }

    private String getCollectionPath(ApiCollectionEntity apiCollectionEntity) {
        String baseDirectory = getAiTestingBaseDirectory(apiCollectionEntity);
        return baseDirectory != null ? baseDirectory : "";
    }

    private ObjectNode createConfigurationNode(AiTestingPreferences preferences) {
        ObjectNode configNode = objectMapper.createObjectNode();

        // Null and empty strings and lists are omitted. On load they come back as null strings and
        // empty lists.
        addStringFieldIfNotEmpty(configNode, FIELD_ID, preferences.id());
        addStringFieldIfNotEmpty(configNode, FIELD_NAME, preferences.name());
        addStringFieldIfNotEmpty(configNode, FIELD_SERVER_URL, preferences.serverUrl());
        addTestTypeListFieldIfNotEmpty(configNode, FIELD_TEST_TYPES, preferences.testTypes());
        addListFieldIfNotEmpty(configNode, FIELD_API_PATHS, preferences.apiPaths());
        addListFieldIfNotEmpty(configNode, FIELD_HTTP_METHODS, preferences.httpMethods());
        addStringFieldIfNotEmpty(configNode, "runId", preferences.runId());

        return configNode;
    }

    private void addStringFieldIfNotEmpty(ObjectNode node, String fieldName, String value) {
        if (value != null && !value.isEmpty()) {
            node.put(fieldName, value);
        }
    }

    private void addListFieldIfNotEmpty(ObjectNode node, String fieldName, List<String> value) {
        if (value != null && !value.isEmpty()) {
            node.putPOJO(fieldName, value);
        }
    }

    private void addTestTypeListFieldIfNotEmpty(ObjectNode node, String fieldName,
            List<TestType> value) {
        if (value != null && !value.isEmpty()) {
            // Null entries are dropped, and if nothing is left the field is omitted entirely.
            List<TestType> filteredValues = value.stream()
                    .filter(item -> item != null)
                    .toList();
            if (!filteredValues.isEmpty()) {
                node.putPOJO(fieldName, filteredValues);
            }
        }
    }

    /**
     * Returns null rather than throwing when the entity, directory or file is missing, when the
     * file is malformed, or when it holds no configurations.
     */
    public AiTestingPreferences loadPreferences(ApiCollectionEntity apiCollectionEntity) {
        if (apiCollectionEntity == null || apiCollectionEntity.getId() == null) {
            return null;
        }

        String preferencesFilePath = getPreferencesFilePath(apiCollectionEntity);
        if (preferencesFilePath == null) {
            return null;
        }

        try {
            File preferencesFile = new File(preferencesFilePath);
            if (!preferencesFile.exists()) {
                return null;
            }

            JsonNode rootNode = objectMapper.readTree(preferencesFile);
            if (!rootNode.isObject()) {
                return null;
            }

            String lastUsedConfigId = null;
            if (rootNode.has(FIELD_LAST_USED_CONFIG_ID)) {
                lastUsedConfigId = rootNode.get(FIELD_LAST_USED_CONFIG_ID).asText();
            }

            if (!rootNode.has(FIELD_CONFIGURATIONS) || !rootNode.get(FIELD_CONFIGURATIONS).isArray()) {
                return null;
            }

            ArrayNode configurationsArray = (ArrayNode) rootNode.get(FIELD_CONFIGURATIONS);
            JsonNode configNode = findConfigurationById(configurationsArray, lastUsedConfigId);

            // Falls back to the first configuration when lastUsedConfigId is missing, empty or
            // matches no entry.
            if (configNode == null && configurationsArray.size() > 0) {
                configNode = configurationsArray.get(0);
            }

            if (configNode == null) {
                return null;
            }

            return buildAiTestingPreferences(configNode);
        } catch (Exception e) {
            logger.error("Failed to load AI testing preferences", e);
            return null;
        }
    }

    private JsonNode findConfigurationById(ArrayNode configurationsArray, String configId) {
        if (configId == null || configId.isEmpty()) {
            return null;
        }

        for (JsonNode config : configurationsArray) {
            if (config.has(FIELD_ID) && configId.equals(config.get(FIELD_ID).asText())) {
                return config;
            }
        }

        return null;
    }

    private AiTestingPreferences buildAiTestingPreferences(JsonNode configNode) {
        String id = loadStringField(configNode, FIELD_ID);
        String name = loadStringField(configNode, FIELD_NAME);
        String serverUrl = loadStringField(configNode, FIELD_SERVER_URL);
        List<TestType> testTypes = loadTestTypeListField(configNode, FIELD_TEST_TYPES);
        List<String> apiPaths = loadListField(configNode, FIELD_API_PATHS);
        List<String> httpMethods = loadListField(configNode, FIELD_HTTP_METHODS);
        // Read runId from preferences (optional field)
        String runId = loadStringField(configNode, "runId");

        return new AiTestingPreferences(id, name, serverUrl, testTypes, apiPaths, httpMethods, runId);
    }

    private String loadStringField(JsonNode node, String fieldName) {
        if (!node.has(fieldName)) {
            return null;
        }
        String value = node.get(fieldName).asText();
        // An empty text becomes null, mirroring the save side, which never writes empty strings.
        return value != null && !value.isEmpty() ? value : null;
    }

    private List<String> loadListField(JsonNode node, String fieldName) {
        List<String> result = new ArrayList<>();

        if (!node.has(fieldName)) {
            return result;
        }

        JsonNode arrayNode = node.get(fieldName);
        if (!arrayNode.isArray()) {
            return result;
        }

        for (JsonNode itemNode : arrayNode) {
            // Items keep their file order, and non-text items are taken in their textual form.
            result.add(itemNode.asText());
        }

        return result;
    }

    private List<TestType> loadTestTypeListField(JsonNode node, String fieldName) {
        List<TestType> result = new ArrayList<>();

        if (!node.has(fieldName)) {
            return result;
        }

        JsonNode arrayNode = node.get(fieldName);
        if (!arrayNode.isArray()) {
            return result;
        }

        for (JsonNode itemNode : arrayNode) {
            try {
                String enumValue = itemNode.asText();
                if (enumValue != null && !enumValue.isEmpty()) {
                    // valueOf needs the exact constant name. An unknown value is logged and
                    // skipped, so one bad entry doesn't lose the rest of the list.
                    result.add(TestType.valueOf(enumValue));
                }
            } catch (IllegalArgumentException e) {
                logger.warn("Invalid TestType value '{}' in field '{}', skipping", itemNode.asText(), fieldName);
            }
        }

        return result;
    }

    private String getAiTestingBaseDirectory(ApiCollectionEntity apiCollectionEntity) {
        if (apiCollectionEntity == null || apiCollectionEntity.getProject() == null) {
            return null;
        }

        String openApiSpecFileName = apiCollectionEntity.getOpenApiSpecFileName();
        if (openApiSpecFileName == null || openApiSpecFileName.isEmpty()) {
            return null;
        }

        // Only the last extension is removed. "petstore.v2.yaml" gives "petstore.v2", while
        // ".yaml" gives an empty name and thus no directory.
        String fileNameWithoutExtension = FilenameUtils.removeExtension(openApiSpecFileName);
        if (fileNameWithoutExtension == null || fileNameWithoutExtension.isEmpty()) {
            return null;
        }

        // The sanitized name is not checked again for emptiness.
        fileNameWithoutExtension = NamingUtil.sanitizeFileName(fileNameWithoutExtension);

        String projectFolderLocation = apiCollectionEntity.getProject().getFolderLocation();
        // The result has the form <project folder>/<OpenAPI spec folder>/<spec name>. Preferences,
        // statistics_result.json and all per-run report files live directly in this one directory.
        return projectFolderLocation + File.separator
                + ComposerWebserviceMessageConstants.OPENAPI_SPECIFICATION_FOLDER_NAME
                + File.separator + fileNameWithoutExtension;
    }

    private String getPreferencesFilePath(ApiCollectionEntity apiCollectionEntity) {
        String baseDirectory = getAiTestingBaseDirectory(apiCollectionEntity);
        return baseDirectory != null ? baseDirectory + File.separator + AI_TESTING_PREFERENCES_FILE_NAME : null;
    }

    private String getResultDirectoryPath(ApiCollectionEntity apiCollectionEntity) {
        // Results share the preferences' base directory rather than a subfolder.
        return getAiTestingBaseDirectory(apiCollectionEntity);
    }

    /**
     * Gets the HTML report folder for the given API collection.
     * This is the same folder where results are saved
     *
     * @param apiCollectionEntity the API collection entity to get the report folder for (must not be null)
     * @return the absolute path to the HTML report folder, or null if apiCollectionEntity is invalid
     */
    public String getHtmlReportFolder(ApiCollectionEntity apiCollectionEntity) {
        return getAiTestingBaseDirectory(apiCollectionEntity);
    }

    /**
     * Saves the test execution results to statistics_result.json. This includes timestamp, execution time,
     * configuration, and statistics of the test run. Maintains up to 10 most recent test executions.
     *
     * @param apiCollectionEntity
     *            the API collection entity (must not be null)
     * @param executionSummary
     *            the execution summary containing timestamp and execution time (must not be null)
     * @param statistics
     *            the test result statistics (must not be null)
     * @param catsSummaryJsonPath
     *            path to the CATS summary JSON file (CATS tool results), or null
     * @param runId
     *            the run ID to associate with this test result (will be generated if null/empty)
     * @param configToSave
     *            the test configuration to save with the test result
     */
    public void saveTestResults(ApiCollectionEntity apiCollectionEntity,
            ApiCollectionExecutionSummary executionSummary, TestResultStatistics statistics,
            String catsSummaryJsonPath, String runId, AiTestingPreferences configToSave) {
        try {
            // Every failure in this method is logged and swallowed, so callers never see an
            // exception.
            if (apiCollectionEntity == null || executionSummary == null || statistics == null) {
                logger.warn("Cannot save test results - invalid parameters");
                return;
            }

            String directoryPath = getResultDirectoryPath(apiCollectionEntity);
            if (directoryPath == null) {
                logger.warn("Cannot determine result directory path");
                return;
            }

            // Generate UUID if runId is null/empty
            if (runId == null || runId.isEmpty()) {
                // The generated id becomes latestRunId and is embedded in the names of this run's
                // report files.
                runId = UUID.randomUUID().toString();
            }

            File resultFile = new File(directoryPath + File.separator + RESULT_FILE_NAME);
            ensureParentDirectoryExists(resultFile);

            // Prepare timestamp and execution time from summary
            String timestamp = executionSummary.timestamp();
            // Remove timezone offset if present (e.g., " +0700")
            timestamp = timestamp.replaceAll("\\s[+-]\\d{4}$", "");
            long executionTimeMillis = executionSummary.executionTime();

            AiTestingPreferences configuration = configToSave;

            // Load existing or create new root node
            ObjectNode rootNode = loadOrCreateResultNode(resultFile);

            // Always update latestRunId to the current run
            rootNode.put(FIELD_LATEST_RUN_ID, runId);

            // Get or create runs array
            ArrayNode runsArray = getOrCreateRunsArray(rootNode);

            // Check if run already exists and update/add it
            int existingIndex = -1;
            for (int i = 0; i < runsArray.size(); i++) {
                JsonNode node = runsArray.get(i);
                if (node.has(FIELD_RUN_ID) && runId.equals(node.get(FIELD_RUN_ID).asText())) {
                    existingIndex = i;
                    break;
                }
            }

            // Create run entry
            ObjectNode runEntry = createRunEntry(runId, timestamp, executionTimeMillis, configuration, statistics,
                    catsSummaryJsonPath);

            // Update or insert at the beginning (newest first)
            if (existingIndex >= 0) {
                // A re-saved runId is replaced where it stands and is not moved to the front.
                // Index 0 can then differ from latestRunId, which is why the two loadLatest
                // methods can disagree.
                runsArray.set(existingIndex, runEntry);
            } else {
                runsArray.insert(0, runEntry);
            }

            // Keep only 10 most recent runs
            while (runsArray.size() > 10) {
                // Get the run entry before deleting it
                JsonNode removedRun = runsArray.get(runsArray.size() - 1);
                // The tail holds the oldest run because new runs are inserted at index 0. With 11
                // entries, the last one is dropped and its two JSON reports are deleted; its HTML
                // report is left for the orphan cleanup below.
                if (removedRun.has(FIELD_RUN_ID)) {
                    String removedRunId = removedRun.get(FIELD_RUN_ID).asText();
                    deleteRunReportFiles(removedRunId, apiCollectionEntity);
                } else {
                    logger.warn("Cannot delete report files - removed run missing runId field");
                }
                runsArray.remove(runsArray.size() - 1);
            }

            // Clean up orphaned report files that are no longer referenced
            // This handles cases where file deletion failed in previous attempts
            // NOTE: We pass the in-memory rootNode instead of calling loadTestResults()
            // to avoid reading stale data from disk (which wouldn't include our changes yet)
            Set<String> referencedRunIds = extractRunIdsFromObjectNode(rootNode);
            cleanupOrphanedReportFiles(apiCollectionEntity, referencedRunIds);

            // Write to file
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(resultFile, rootNode);

        } catch (Exception e) {
            logger.error("Failed to save test results to " + RESULT_FILE_NAME, e);
        }
    }

    /**
     * An unreadable or non-object result file is replaced by an empty node. In saveTestResults the
     * earlier runs are then gone, and their report files are removed as orphans in the same save.
     */
    private ObjectNode loadOrCreateResultNode(File resultFile) {
        if (!resultFile.exists()) {
            return objectMapper.createObjectNode();
        }

        try {
            JsonNode existingNode = objectMapper.readTree(resultFile);
            if (existingNode.isObject()) {
                return (ObjectNode) existingNode;
            }
        } catch (Exception e) {
            logger.warn("Failed to read existing " + RESULT_FILE_NAME + ": {}", e.getMessage());
        }

        return objectMapper.createObjectNode();
    }

    private ArrayNode getOrCreateRunsArray(ObjectNode rootNode) {
        // A "runs" value that is not an array is replaced the same way, dropping those entries.
        if (rootNode.has(FIELD_RUNS) && rootNode.get(FIELD_RUNS).isArray()) {
            return (ArrayNode) rootNode.get(FIELD_RUNS);
        }

        ArrayNode runsArray = objectMapper.createArrayNode();
        rootNode.set(FIELD_RUNS, runsArray);
        return runsArray;
    }

    private ObjectNode createRunEntry(String runId, String timestamp, long executionTimeMillis,
            AiTestingPreferences configuration, TestResultStatistics statistics, String catsSummaryJsonPath) {
        ObjectNode runEntry = objectMapper.createObjectNode();
        runEntry.put(FIELD_RUN_ID, runId);
        runEntry.put(FIELD_TIMESTAMP, timestamp);
        // Stored as a number of milliseconds so it can be read back with asLong.
        runEntry.put(FIELD_EXECUTION_TIME, executionTimeMillis);

        // Add configuration
        if (configuration != null) {
            ObjectNode configNode = objectMapper.createObjectNode();
            if (configuration.id() != null) {
                configNode.put(FIELD_ID, configuration.id());
            }
            if (configuration.serverUrl() != null) {
                configNode.put(FIELD_SERVER_URL, configuration.serverUrl());
            }
            if (configuration.name() != null) {
                configNode.put(FIELD_NAME, configuration.name());
            }
            // Lists are stored as JSON arrays; null or empty lists are left out.
            if (configuration.testTypes() != null && !configuration.testTypes().isEmpty()) {
                configNode.set(FIELD_TEST_TYPES, objectMapper.valueToTree(configuration.testTypes()));
            }
            if (configuration.apiPaths() != null && !configuration.apiPaths().isEmpty()) {
                configNode.set(FIELD_API_PATHS, objectMapper.valueToTree(configuration.apiPaths()));
            }
            if (configuration.httpMethods() != null && !configuration.httpMethods().isEmpty()) {
                configNode.set(FIELD_HTTP_METHODS, objectMapper.valueToTree(configuration.httpMethods()));
            }
            runEntry.set(FIELD_CONFIGURATION, configNode);
        }

        // Add statistics
        runEntry.set(FIELD_STATISTICS, createStatisticsNode(statistics));

        // Add report paths (CATS tool result summary JSON)
        if (catsSummaryJsonPath != null && !catsSummaryJsonPath.isEmpty()) {
            ObjectNode reportPathsNode = objectMapper.createObjectNode();
            reportPathsNode.put(FIELD_CATS_SUMMARY_JSON, catsSummaryJsonPath);
            runEntry.set(FIELD_REPORT_PATHS, reportPathsNode);
        }

        return runEntry;
    }

    private ObjectNode createStatisticsNode(TestResultStatistics statistics) {
        ObjectNode statisticsNode = objectMapper.createObjectNode();

        // Add overall statistics
        ObjectNode overallNode = objectMapper.createObjectNode();
        // The overall counts go under "consolidatedResult" with *Tests keys, and per-type counts
        // use passed/failed/warnings. catsReportParser.parseTestResultStatistics reads this node
        // back, so key changes must stay in step with it.
        overallNode.put(FIELD_PASSED_TESTS, statistics.overall().passed());
        overallNode.put(FIELD_FAILED_TESTS, statistics.overall().failed());
        overallNode.put(FIELD_WARNINGS_TESTS, statistics.overall().warnings());
        statisticsNode.set(FIELD_OVERALL, overallNode);

        // Add statistics by test type
        TestResultStatistics.TestTypeStatistics positiveStats = statistics.statisticsByType()
                .get(TestType.POSITIVE);
        // A type with no statistics is left out, and only these four types are ever written.
        if (positiveStats != null) {
            statisticsNode.set(FIELD_POSITIVE,
                    createTestTypeNode(positiveStats.passed(), positiveStats.failed(),
                            positiveStats.warnings()));
        }

        TestResultStatistics.TestTypeStatistics negativeStats = statistics.statisticsByType()
                .get(TestType.NEGATIVE);
        if (negativeStats != null) {
            statisticsNode.set(FIELD_NEGATIVE,
                    createTestTypeNode(negativeStats.passed(), negativeStats.failed(),
                            negativeStats.warnings()));
        }

        TestResultStatistics.TestTypeStatistics securityStats = statistics.statisticsByType()
                .get(TestType.SECURITY);
        if (securityStats != null) {
            statisticsNode.set(FIELD_SECURITY,
                    createTestTypeNode(securityStats.passed(), securityStats.failed(),
                            securityStats.warnings()));
        }

        TestResultStatistics.TestTypeStatistics edgeCaseStats = statistics.statisticsByType()
                .get(TestType.EDGE_CASE);
        if (edgeCaseStats != null) {
            statisticsNode.set(FIELD_EDGE_CASE,
                    createTestTypeNode(edgeCaseStats.passed(), edgeCaseStats.failed(),
                            edgeCaseStats.warnings()));
        }

        return statisticsNode;
    }

    private ObjectNode createTestTypeNode(int passed, int failed, int warnings) {
        ObjectNode node = objectMapper.createObjectNode();
        node.put(FIELD_PASSED, passed);
        node.put(FIELD_FAILED, failed);
        node.put(FIELD_WARNINGS, warnings);
        return node;
    }

    /**
     * Load the complete test results including latestRunId and all runs.
     *
     * IMPORTANT: As a side effect, this method triggers cleanup of orphaned report files
     * (files no longer referenced in statistics_result.json). This ensures consistency
     * between the statistics file and actual report files on disk.
     *
     * @param apiCollectionEntity
     *            The API collection entity
     * @return TestResultsData containing latestRunId and runs list, or null if not found
     */
    public TestResultsData loadTestResults(ApiCollectionEntity apiCollectionEntity) {
        if (apiCollectionEntity == null) {
            logger.warn("Cannot load test results - apiCollectionEntity is null");
            return null;
        }

        String resultFilePath = getResultFilePath(apiCollectionEntity);
        if (resultFilePath == null) {
            logger.warn(
                    "Cannot load test results - result file path is null (check project and OpenAPI spec file name)");
            return null;
        }

        try {
            // A null here means the file is missing, unreadable or not an object. In that case no
            // orphan cleanup is done.
            JsonNode rootNode = loadAndValidateResultFile(resultFilePath);
            if (rootNode == null) {
                return null;
            }

            // Parse latestRunId
            String latestRunId = parseLatestRunId(rootNode);

            // Parse runs list
            List<TestResultRun> runs = parseRunsList(rootNode);

            logger.info("Successfully loaded {} test result(s)", runs.size());
            TestResultsData resultsData = new TestResultsData(latestRunId, runs);

            // Clean up orphaned report files that are no longer referenced
            // This handles cases where file deletion failed in previous attempts
            Set<String> referencedRunIds = extractRunIdsFromResultsData(resultsData);
            // Only runs that parsed make it into the referenced set. An entry that fails
            // parseTestResultRun therefore has its report files deleted here, even though it is
            // still listed in the file.
            cleanupOrphanedReportFiles(apiCollectionEntity, referencedRunIds);

            return resultsData;

        } catch (Exception e) {
            logger.error("Failed to load test results from " + RESULT_FILE_NAME + " at: " + resultFilePath, e);
            return null;
        }
    }

    private JsonNode loadAndValidateResultFile(String resultFilePath) {
        try {
            File resultFile = new File(resultFilePath);
            logger.info("Attempting to load test results from: {}", resultFilePath);

            if (!resultFile.exists()) {
                logger.info("Test results file does not exist: {}", resultFilePath);
                return null;
            }

            JsonNode rootNode = objectMapper.readTree(resultFile);
            if (!rootNode.isObject()) {
                logger.warn("Test results file is not a valid JSON object");
                return null;
            }

            return rootNode;
        } catch (Exception e) {
            logger.error("Failed to read result file: " + resultFilePath, e);
            return null;
        }
    }

    /**
     * A missing latestRunId gives null, yet the runs are still returned.
     */
    private String parseLatestRunId(JsonNode rootNode) {
        if (!rootNode.has(FIELD_LATEST_RUN_ID)) {
            logger.warn("No latestRunId found in " + RESULT_FILE_NAME);
            return null;
        }

        String latestRunId = rootNode.get(FIELD_LATEST_RUN_ID).asText();
        logger.info("Loaded latestRunId: {}", latestRunId);
        return latestRunId;
    }

    private List<TestResultRun> parseRunsList(JsonNode rootNode) {
        List<TestResultRun> runs = new ArrayList<>();

        if (!rootNode.has(FIELD_RUNS) || !rootNode.get(FIELD_RUNS).isArray()) {
            logger.warn("No runs array found in " + RESULT_FILE_NAME);
            return runs;
        }

        ArrayNode runsArray = (ArrayNode) rootNode.get(FIELD_RUNS);
        logger.info("Found {} run(s) in " + RESULT_FILE_NAME, runsArray.size());

        // Entries that fail to parse are skipped, and the rest keep their stored order.
        for (JsonNode runNode : runsArray) {
            TestResultRun run = parseTestResultRun(runNode);
            if (run != null) {
                runs.add(run);
                logger.info("Successfully parsed run with ID: {}", run.runId());
            } else {
                logger.warn("Failed to parse a run entry");
            }
        }

        return runs;
    }

    /**
     * Load the most recent test execution results. This assumes runs are stored newest-first.
     * See also {@link #loadTestResultByLatestRunId(ApiCollectionEntity)}, which finds the run
     * referenced by the latestRunId field.
     *
     * @param apiCollectionEntity
     *            The API collection entity
     * @return The most recent test run result, or null if not found
     */
    public TestResultRun loadLatestTestResult(ApiCollectionEntity apiCollectionEntity) {
        // Use loadTestResults and return the actual run from the order stored in JSON
        // (which is newest first when saved with insert(0))
        TestResultsData data = loadTestResults(apiCollectionEntity);
        if (data != null && data.runs() != null && !data.runs().isEmpty()) {
            // Relies on newest-first storage. After a runId is re-saved in place, this can differ
            // from the latestRunId run.
            return data.runs().get(0); // First element = newest
        }
        return null;
    }

    /**
     * Load test results for the run specified by the latestRunId field. This is more reliable than
     * loadLatestTestResult() because it explicitly finds the run with the matching runId, regardless
     * of the order runs are stored in the JSON file.
     *
     * @param apiCollectionEntity
     *            The API collection entity
     * @return The test run result with runId matching latestRunId field, or null if not found
     */
    public TestResultRun loadTestResultByLatestRunId(ApiCollectionEntity apiCollectionEntity) {
        TestResultsData data = loadTestResults(apiCollectionEntity);
        // Returns null when latestRunId names a run that was trimmed or failed to parse.
        if (data != null && data.latestRunId() != null) {
            // Find the run that matches the latestRunId
            if (data.runs() != null) {
                for (TestResultRun run : data.runs()) {
                    if (data.latestRunId().equals(run.runId())) {
                        return run;
                    }
                }
            }
        }
        return null;
    }

    private String getResultFilePath(ApiCollectionEntity apiCollectionEntity) {
        String directoryPath = getResultDirectoryPath(apiCollectionEntity);
        if (directoryPath == null) {
            return null;
        }
        return directoryPath + File.separator + RESULT_FILE_NAME;
    }

    private TestResultRun parseTestResultRun(JsonNode runNode) {
        try {
            // Validate required fields
            if (!runNode.has(FIELD_RUN_ID)) {
                logger.warn(LOG_RUN_NODE_MISSING_FIELD, FIELD_RUN_ID);
                return null;
            }
            if (!runNode.has(FIELD_TIMESTAMP)) {
                logger.warn(LOG_RUN_NODE_MISSING_FIELD, FIELD_TIMESTAMP);
                return null;
            }
            if (!runNode.has(FIELD_EXECUTION_TIME)) {
                logger.warn(LOG_RUN_NODE_MISSING_FIELD, FIELD_EXECUTION_TIME);
                return null;
            }
            if (!runNode.has(FIELD_STATISTICS)) {
                logger.warn(LOG_RUN_NODE_MISSING_FIELD, FIELD_STATISTICS);
                return null;
            }

            String runId = runNode.get(FIELD_RUN_ID).asText();
            String timestamp = runNode.get(FIELD_TIMESTAMP).asText();
            // A value that can't be read as a number yields 0 instead of failing the run.
            long executionTime = runNode.get(FIELD_EXECUTION_TIME).asLong();

            AiTestingPreferences configuration = null;
            if (runNode.has(FIELD_CONFIGURATION)) {
                configuration = parseConfiguration(runNode.get(FIELD_CONFIGURATION));
            }

            // Parse statistics directly from the run node's 'statistics' field
            JsonNode statsNode = runNode.get(FIELD_STATISTICS);
            TestResultStatistics statistics = catsReportParser.parseTestResultStatistics(statsNode);

            if (statistics == null) {
                logger.warn("Failed to parse statistics for runId: {}", runId);
                return null;
            }

            TestResultRun.ReportPaths reportPaths = null;
            if (runNode.has(FIELD_REPORT_PATHS)) {
                JsonNode reportPathsNode = runNode.get(FIELD_REPORT_PATHS);
                String catsSummaryJson = reportPathsNode.has(FIELD_CATS_SUMMARY_JSON)
                        ? reportPathsNode.get(FIELD_CATS_SUMMARY_JSON).asText()
                        : null;
                String aiAnalysis = reportPathsNode.has(FIELD_AI_ANALYSIS)
                        ? reportPathsNode.get(FIELD_AI_ANALYSIS).asText()
                        : null;
                reportPaths = new TestResultRun.ReportPaths(catsSummaryJson, aiAnalysis);
            }

            return new TestResultRun(runId, timestamp, executionTime, configuration, statistics, reportPaths);

        } catch (Exception e) {
            logger.error("Failed to parse test result run", e);
            return null;
        }
    }

    private AiTestingPreferences parseConfiguration(JsonNode configNode) {
        try {
            if (configNode == null) {
                return null;
            }

            String id = configNode.has(FIELD_ID) ? configNode.get(FIELD_ID).asText() : null;
            String name = configNode.has(FIELD_NAME) ? configNode.get(FIELD_NAME).asText() : null;
            String serverUrl = configNode.has(FIELD_SERVER_URL) ? configNode.get(FIELD_SERVER_URL).asText()
                    : null;
            List<TestType> testTypes = loadTestTypeListField(configNode, FIELD_TEST_TYPES);
            List<String> apiPaths = loadListField(configNode, FIELD_API_PATHS);
            List<String> httpMethods = loadListField(configNode, FIELD_HTTP_METHODS);

            // The snapshot's runId is never restored and is always null here.
            return new AiTestingPreferences(id, name, serverUrl, testTypes, apiPaths, httpMethods, null);
        } catch (Exception e) {
            logger.warn("Failed to parse configuration: {}", e.getMessage());
            return null;
        }
    }

    private void deleteRunReportFiles(String runId, ApiCollectionEntity apiCollectionEntity) {
        if (runId == null || runId.isEmpty()) {
            logger.debug("Cannot delete report files - runId is null or empty");
            return;
        }

        if (apiCollectionEntity == null) {
            logger.debug("Cannot delete report files - apiCollectionEntity is null");
            return;
        }

        // Get the base directory where all test reports are stored
        String baseDirectory = getAiTestingBaseDirectory(apiCollectionEntity);
        if (baseDirectory == null) {
            logger.warn("Cannot determine base directory for deleting report files");
            return;
        }

        // Construct file names using runId
        String aiAnalysisFileName = "ai_analysis_" + runId + ".json";
        String catsSummaryFileName = "tests-summary-report_" + runId + ".json";

        File aiAnalysisFile = new File(baseDirectory + File.separator + aiAnalysisFileName);
        File catsSummaryFile = new File(baseDirectory + File.separator + catsSummaryFileName);

        deleteFileIfExists(aiAnalysisFile, "AI analysis");
        deleteFileIfExists(catsSummaryFile, "CATS summary");
    }

    private void deleteFileIfExists(File file, String fileType) {
        try {
            if (file.exists()) {
                // A failed delete is only logged. The leftover file is caught later by
                // cleanupOrphanedReportFiles.
                if (file.delete()) {
                    logger.info("Deleted old {} JSON file: {}", fileType, file.getName());
                } else {
                    logger.warn("Failed to delete {} JSON file: {}", fileType, file.getName());
                }
            } else {
                logger.debug("{} JSON file does not exist: {}", fileType, file.getName());
            }
        } catch (Exception e) {
            logger.error("Error deleting {} JSON file: {}", fileType, file.getAbsolutePath(), e);
        }
    }
    /**
     * Scans the test report directory and deletes any report files (JSON and HTML) that are not
     * referenced in the provided set of run IDs. This cleanup handles cases where: - File deletion failed during
     * saveTestResults() - Files were moved/copied to the directory manually
     *
     * The method identifies orphaned files by extracting the runId from report filenames: -
     * tests-summary-report_{runId}.json - ai_analysis_{runId}.json - ai_test_report_{runId}.html
     *
     * @param apiCollectionEntity
     *            the API collection entity
     * @param referencedRunIds
     *            set of run IDs that are currently referenced in statistics_result.json
     */
    private void cleanupOrphanedReportFiles(ApiCollectionEntity apiCollectionEntity, Set<String> referencedRunIds) {
        try {
            String baseDirectory = getAiTestingBaseDirectory(apiCollectionEntity);
            if (baseDirectory == null) {
                return;
            }

            File directory = new File(baseDirectory);
            if (!directory.exists() || !directory.isDirectory()) {
                return;
            }

            logger.debug("Found {} referenced run IDs", referencedRunIds.size());

            // List all test report files (JSON and HTML) in the directory
            File[] reportFiles = directory.listFiles((dir, name) -> (name.startsWith("tests-summary-report_")
                    || name.startsWith("ai_analysis_") || name.startsWith("ai_test_report_"))
                    && (name.endsWith(".json") || name.endsWith(".html")));

            if (reportFiles == null || reportFiles.length == 0) {
                return;
            }

            int deletedCount = 0;

            for (File file : reportFiles) {
                String fileName = file.getName();
                String runIdFromFile = extractRunIdFromFileName(fileName);

                // If this run ID is not in the set of referenced IDs, it's an orphaned file
                if (runIdFromFile != null && !referencedRunIds.contains(runIdFromFile)) {
                    if (file.delete()) {
                        logger.info("Deleted orphaned report file: {}", fileName);
                        deletedCount++;
                    } else {
                        logger.warn("Failed to delete orphaned report file: {}", fileName);
                    }
                }
            }

            if (deletedCount > 0) {
                logger.info("Cleaned up {} orphaned report file(s)", deletedCount);
            }

        } catch (Exception e) {
            logger.error("Error cleaning up orphaned report files", e);
        }
    }

    /**
     * Extract all run IDs from an ObjectNode representing statistics_result.json.
     * This is used during saveTestResults() to get the list of run IDs
     * without having to re-read the file from disk (which wouldn't include the changes we just made).
     *
     * @param rootNode the root JSON node from statistics_result.json
     * @return set of all run IDs found in the object node
     */
    private Set<String> extractRunIdsFromObjectNode(ObjectNode rootNode) {
        Set<String> runIds = new HashSet<>();

        if (!rootNode.has(FIELD_RUNS) || !rootNode.get(FIELD_RUNS).isArray()) {
            return runIds;
        }

        ArrayNode runsArray = (ArrayNode) rootNode.get(FIELD_RUNS);
        for (JsonNode runNode : runsArray) {
            // Entries without a runId add nothing, so none of their files are protected.
            if (runNode.has(FIELD_RUN_ID)) {
                runIds.add(runNode.get(FIELD_RUN_ID).asText());
            }
        }

        return runIds;
    }

    /**
     * Extract all run IDs from a TestResultsData object.
     * This is used in loadTestResults() where we already have the parsed data.
     *
     * @param resultsData the test results data
     * @return set of all run IDs in the results
     */
    private Set<String> extractRunIdsFromResultsData(TestResultsData resultsData) {
        Set<String> runIds = new HashSet<>();

        // Runs with a null runId are not counted as referenced.
        if (resultsData == null || resultsData.runs() == null) {
            return runIds;
        }

        for (TestResultRun run : resultsData.runs()) {
            if (run.runId() != null) {
                runIds.add(run.runId());
            }
        }

        return runIds;
    }

    /**
     * Extract run ID from a test report file name.
     * Recognizes patterns:
     * - tests-summary-report_{runId}.json
     * - ai_analysis_{runId}.json
     * - ai_test_report_{runId}.html
     *
     * @param fileName the name of the file
     * @return the run ID, or null if file name doesn't match known patterns
     */
    private String extractRunIdFromFileName(String fileName) {
        try {
            if (fileName.startsWith("tests-summary-report_") && fileName.endsWith(".json")) {
                // Extract from: tests-summary-report_1a4304b1-...json
                return fileName.substring("tests-summary-report_".length(),
                        fileName.length() - ".json".length());
            } else if (fileName.startsWith("ai_analysis_") && fileName.endsWith(".json")) {
                // Extract from: ai_analysis_1a4304b1-....json
                return fileName.substring("ai_analysis_".length(), fileName.length() - ".json".length());
            } else if (fileName.startsWith("ai_test_report_") && fileName.endsWith(".html")) {
                // Extract from: ai_test_report_1a4304b1-....html
                return fileName.substring("ai_test_report_".length(), fileName.length() - ".html".length());
            }
        } catch (Exception e) {
            logger.debug("Failed to extract run ID from file name: {}", fileName);
        }

        return null; // Not a recognized report file
    }

    /**
     * Delete a file and log the result.
     *
     * @param file the file to delete
     */
    private void deleteFileWithLogging(File file) {
        if (file.delete()) {
            logger.info("Deleted orphaned HTML report file: {}", file.getName());
        } else {
            logger.warn("Failed to delete orphaned HTML report file: {}", file.getName());
        }
    }

    /**
     * Saves AI analysis results to a JSON file.
     *
     * @param runId
     *            The unique identifier for the test run (must not be null or empty)
     * @param aiReportsResponse
     *            The AI analysis response containing test result data from AI Agent (must not be null)
     * @param apiCollectionEntity
     *            The API collection entity (must not be null)
     * @throws IOException
     *             if the file cannot be written
     */
    public void saveAIAnalysis(String runId, AIReportsResponse aiReportsResponse,
            ApiCollectionEntity apiCollectionEntity) throws IOException {
        // Unlike the other save methods, this one throws. Bad arguments raise
        // IllegalArgumentException, and I/O failures are logged and rethrown.
        if (runId == null || runId.isEmpty()) {
            throw new IllegalArgumentException("runId cannot be null or empty");
        }

        if (aiReportsResponse == null) {
            throw new IllegalArgumentException("aiReportsResponse cannot be null");
        }

        if (apiCollectionEntity == null) {
            throw new IllegalArgumentException("apiCollectionEntity cannot be null");
        }

        try {
            String directoryPath = getAiTestingBaseDirectory(apiCollectionEntity);
            if (directoryPath == null) {
                throw new IOException("Cannot determine AI testing base directory");
            }

            String aiAnalysisFileName = "ai_analysis_" + runId + ".json";
            File aiAnalysisFile = new File(directoryPath + File.separator + aiAnalysisFileName);
            ensureParentDirectoryExists(aiAnalysisFile);

            // The response is serialized as a whole, and an existing file for this runId is
            // overwritten.
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(aiAnalysisFile, aiReportsResponse);

            // The run entry must already be in statistics_result.json, written by saveTestResults
            // with the same runId. Otherwise only a warning is logged, the file stays unlinked,
            // and the next orphan cleanup deletes it. Failures in this step are logged and never
            // rethrown.
            updateTestResultRunWithAiAnalysis(runId, aiAnalysisFile.getAbsolutePath(), apiCollectionEntity);

        } catch (IOException e) {
            logger.error("Failed to save AI analysis for runId: {}", runId, e);
            throw e;
        }
    }

    /**
     * Updates the TestResultRun in statistics_result.json with the AI analysis file path.
     * This method modifies the specific run entry by setting the aiAnalysis field in its reportPaths section.
     *
     * @param runId The run ID to find and update
     * @param aiAnalysisPath The absolute path to the ai_analysis_[runId].json file
     * @param apiCollectionEntity The API collection entity
     */
    private void updateTestResultRunWithAiAnalysis(String runId, String aiAnalysisPath,
            ApiCollectionEntity apiCollectionEntity) {
        try {
            // Get the result file path
            String resultFilePath = getResultFilePath(apiCollectionEntity);
            if (resultFilePath == null) {
                logger.warn("Cannot determine result file path for updating AI analysis metadata");
                return;
            }

            File resultFile = new File(resultFilePath);
            if (!resultFile.exists()) {
                logger.warn(RESULT_FILE_NAME + " does not exist, cannot update with AI analysis path");
                return;
            }

            // Load the entire file structure
            ObjectNode rootNode = (ObjectNode) objectMapper.readTree(resultFile);

            // Find the runs array
            if (rootNode.has(FIELD_RUNS) && rootNode.get(FIELD_RUNS).isArray()) {
                ArrayNode runsArray = (ArrayNode) rootNode.get(FIELD_RUNS);

                // Find and update the matching run
                for (int i = 0; i < runsArray.size(); i++) {
                    JsonNode runNode = runsArray.get(i);

                    // Only the first run with this runId is updated, and the whole file is then
                    // rewritten.
                    if (runNode.has(FIELD_RUN_ID) && runId.equals(runNode.get(FIELD_RUN_ID).asText())) {
                        ObjectNode mutableRunNode = (ObjectNode) runNode;

                        // Get or create reportPaths node
                        ObjectNode reportPathsNode;
                        // An existing reportPaths node is reused, so its catsSummaryJson entry is
                        // kept.
                        if (mutableRunNode.has(FIELD_REPORT_PATHS)) {
                            reportPathsNode = (ObjectNode) mutableRunNode.get(FIELD_REPORT_PATHS);
                        } else {
                            reportPathsNode = objectMapper.createObjectNode();
                            mutableRunNode.set(FIELD_REPORT_PATHS, reportPathsNode);
                        }

                        // Update aiAnalysis field
                        reportPathsNode.put(FIELD_AI_ANALYSIS, aiAnalysisPath);

                        // Save the updated file
                        objectMapper.writerWithDefaultPrettyPrinter().writeValue(resultFile, rootNode);
                        return;
                    }
                }
            }

            logger.warn("Could not find run with runId {} to update AI analysis path", runId);

        } catch (Exception e) {
            logger.error("Failed to update TestResultRun metadata with AI analysis path", e);
        }
    }

    /**
     * Updates a specific configuration with a run ID after test execution.
     *
     * @param apiCollectionEntity the API collection entity
     * @param configId the configuration ID to update
     * @param runId the run ID to set
     */
    public void updateConfigurationRunId(ApiCollectionEntity apiCollectionEntity, String configId, String runId) {
        // A null runId is rejected, but an empty one is accepted and stored.
        if (apiCollectionEntity == null || configId == null || configId.isEmpty() || runId == null) {
            logger.warn("Cannot update configuration run ID - invalid parameters");
            return;
        }

        String preferencesFilePath = getPreferencesFilePath(apiCollectionEntity);
        if (preferencesFilePath == null) {
            return;
        }

        try {
            File preferencesFile = new File(preferencesFilePath);
            if (!preferencesFile.exists()) {
                logger.warn("Preferences file does not exist: {}", preferencesFilePath);
                return;
            }

            ObjectNode rootNode = (ObjectNode) objectMapper.readTree(preferencesFile);

            if (!rootNode.has(FIELD_CONFIGURATIONS) || !rootNode.get(FIELD_CONFIGURATIONS).isArray()) {
                logger.warn("No configurations array found in preferences file");
                return;
            }

            ArrayNode configurationsArray = (ArrayNode) rootNode.get(FIELD_CONFIGURATIONS);

            // Find and update the matching configuration
            for (int i = 0; i < configurationsArray.size(); i++) {
                JsonNode configNode = configurationsArray.get(i);

                // Only the first matching configuration is changed, and lastUsedConfigId is left
                // as it is.
                if (configNode.has(FIELD_ID) && configId.equals(configNode.get(FIELD_ID).asText())) {
                    ObjectNode mutableConfigNode = (ObjectNode) configNode;
                    // Store runId as-is
                    mutableConfigNode.put("runId", runId);

                    // Save the updated file
                    objectMapper.writerWithDefaultPrettyPrinter().writeValue(preferencesFile, rootNode);
                    logger.info("Updated run ID for configuration {}: {}", configId, runId);
                    return;
                }
            }

            logger.warn("Configuration with ID {} not found", configId);

        } catch (Exception e) {
            logger.error("Failed to update configuration run ID", e);
        }
    }
}
