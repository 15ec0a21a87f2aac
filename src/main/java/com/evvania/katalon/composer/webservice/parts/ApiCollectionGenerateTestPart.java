package com.evvania.katalon.composer.webservice.parts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evvania.katalon.composer.webservice.constants.ComposerWebserviceMessageConstants;
import com.evvania.katalon.composer.webservice.constants.TestType;
import com.evvania.katalon.composer.webservice.dialogs.ApiAiTestGenerationConfig;
import com.evvania.katalon.composer.webservice.dialogs.ApiAiTestGenerationDialog;
import com.evvania.katalon.composer.webservice.preferences.AiTestingPreferencesManager;
import com.evvania.katalon.composer.webservice.report.ApiAiTestReportGenerator;
import com.evvania.katalon.composer.webservice.report.TestResultStatisticsCalculator;
import com.evvania.katalon.composer.webservice.service.AiReportGenerationService;
import com.evvania.katalon.composer.webservice.service.CatsExecutionService;
import com.evvania.katalon.composer.webservice.view.ApiCollectionGenerateTestUI;
import com.evvania.katalon.composer.webservice.viewmodel.AiTestingPreferences;
import com.evvania.katalon.composer.webservice.viewmodel.ApiCollectionExecutionSummary;
import com.evvania.katalon.composer.webservice.viewmodel.TestResultRun;
import com.evvania.katalon.composer.webservice.viewmodel.TestResultStatistics;
import com.evvania.katalon.composer.webservice.viewmodel.TestResultsData;
import com.evvania.katalon.core.testobject.authorization.BasicRequestAuthorization;
import com.evvania.katalon.core.util.internal.NamingUtil;
import com.evvania.katalon.entity.folder.ApiCollectionEntity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.validator.routines.UrlValidator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Part class for AI-powered test generation.
 * Handles all logic and controller functionality for the Generate Test UI.
 */
public class ApiCollectionGenerateTestPart {

    private static final Logger logger = LoggerFactory.getLogger(ApiCollectionGenerateTestPart.class);
    /**
     * Kept in the same order as the entries of the configurations combo.
     * handleConfigurationSelection relies on this to map a selection index to a configuration.
     * loadAllConfigurations refills it from the preferences file.
     */
    private List<AiTestingPreferences> allConfigurations = new ArrayList<>();
    private String currentConfigId = null;
    /**
     * Null until a history entry or the latest result is loaded. It is returned by
     * getCurrentSelectedRunId.
     */
    private String currentSelectedRunId = null; // Track selected history item's run ID for ai analysis
    /**
     * Set only by handleReRun and read by parseAndUpdateTestResults when the run finishes. While
     * it is non-null, results are saved with this configuration and are not linked to
     * currentConfigId. It is cleared after the results are saved, when saving fails, and when a
     * fresh run starts.
     */
    private AiTestingPreferences reRunConfig = null; // Store historic config for re-run

    private static final String DIALOG_TITLE_INVALID_SERVER_URL = "Invalid Server URL";

    private final ApiCollectionGenerateTestUI ui;
    private final ApiCollectionEntity apiCollectionEntity;
    private final String openApiSpecFilePath;
    private final AiTestingPreferencesManager preferencesManager;
    private final TestResultStatisticsCalculator statisticsCalculator;

    /**
     * Only the http and https schemes pass. ALLOW_LOCAL_URLS also accepts local host names such as
     * localhost.
     */
    private static final UrlValidator URL_VALIDATOR = new UrlValidator(
            new String[] { "http", "https" }, UrlValidator.ALLOW_LOCAL_URLS);

    private static final java.util.regex.Pattern COMMAND_INJECTION_PATTERN = java.util.regex.Pattern
            .compile("[;&|`$\\x00-\\x1F\\x7F()<>\\[\\]{}\\\\*?!#'\"]");

    /**
     * Constructor for ApiCollectionGenerateTestPart.
     *
     * @param ui                  The UI component for the test generation view
     * @param apiCollectionEntity The API collection entity being processed
     * @param openApiSpecFilePath Path to the OpenAPI specification file
     */
    public ApiCollectionGenerateTestPart(ApiCollectionGenerateTestUI ui, ApiCollectionEntity apiCollectionEntity,
            String openApiSpecFilePath) {
        this.ui = Objects.requireNonNull(ui, "UI cannot be null");
        this.apiCollectionEntity = Objects.requireNonNull(apiCollectionEntity, "API collection entity cannot be null");
        // May be null; it is passed unchecked to the report generator and the services.
        this.openApiSpecFilePath = openApiSpecFilePath;
        this.preferencesManager = new AiTestingPreferencesManager();
        this.statisticsCalculator = new TestResultStatisticsCalculator();
    }

    /**
     * Register listeners for all buttons.
     */
    public void registerButtonListener() {
        // Each call adds one more listener per widget, so calling this twice would run every
        // handler twice per click. Widgets the UI does not provide are skipped.
        Button btnGenerateTest = ui.getBtnGenerateTest();
        if (btnGenerateTest != null) {
            btnGenerateTest.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    runAiTestCases();
                }
            });
        }

        Button btnSaveConfig = ui.getBtnSaveConfig();
        if (btnSaveConfig != null) {
            btnSaveConfig.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    handleSmartSave();
                }
            });
        }

        Button btnReRun = ui.getBtnReRun();
        if (btnReRun != null) {
            btnReRun.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    handleReRun();
                }
            });
        }

        Combo comboConfigurations = ui.getComboConfigurations();
        if (comboConfigurations != null) {
            comboConfigurations.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    handleConfigurationSelection();
                }
            });
        }

        Combo comboHistory = ui.getComboHistory();
        if (comboHistory != null) {
            comboHistory.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    handleHistorySelection();
                }
            });
        }
    }

    /**
     * Get the authorization from the API collection entity.
     *
     * @return BasicRequestAuthorization
     */
    public BasicRequestAuthorization getAuthorization() {
        return apiCollectionEntity.getAuthorization();
    }

    /**
     * Run AI Test Cases when "Generate Test" button is clicked.
     * This method collects all selected test types and API paths,
     * and delegates the test generation to the ApiAiTestGenerationDialog.
     */
    private void runAiTestCases() {
        List<TestType> selectedTestTypes = ui.getSelectedTestTypes();
        List<String> selectedApiPaths = ui.getSelectedApiPaths();
        List<String> selectedHttpMethods = ui.getSelectedHttpMethods();
        String serverUrl = ui.getServerUrl();

        // A fresh run never uses a historic configuration
        reRunConfig = null;

        // Validate server URL before proceeding
        if (!validateServerUrl(serverUrl)) {
            // Returning before savePreferences keeps a rejected URL out of the preferences file.
            return;
        }

        // Save preferences before generating tests
        savePreferences();

        // savePreferences above has just set currentConfigId, and parseAndUpdateTestResults uses
        // it to link the finished run to that configuration.
        ApiAiTestReportGenerator reportGenerator = new ApiAiTestReportGenerator(apiCollectionEntity,
                openApiSpecFilePath);

        BasicRequestAuthorization auth = getAuthorization();

        // Get all available HTTP methods from UI
        Map<String, Button> httpMethodCheckboxes = ui.getHttpMethodCheckboxes();
        // Maps each checkbox key to itself, so {"GET" -> button} becomes {"GET" -> "GET"}. The
        // keys come from a Map, so Collectors.toMap never sees a duplicate key and cannot throw on
        // one.
        Map<String, String> allHttpMethodsMap = httpMethodCheckboxes.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getKey()));

        // Create configuration parameter object
        ApiAiTestGenerationConfig config = new ApiAiTestGenerationConfig(serverUrl, selectedTestTypes,
                selectedApiPaths, selectedHttpMethods, auth, allHttpMethodsMap, apiCollectionEntity, openApiSpecFilePath);

        // Open dialog to handle test generation with real-time log display
        ApiAiTestGenerationDialog dialog = new ApiAiTestGenerationDialog(Display.getCurrent().getActiveShell(),
                reportGenerator, config, this);

        dialog.openAndGenerate();

        logger.info("AI test generation dialog opened");
    }

    /**
     * Run AI Test Cases using a historic configuration (used for re-run).
     * This method collects all test parameters from the historic configuration
     * and delegates the test generation to the ApiAiTestGenerationDialog.
     *
     * @param historicConfig The historic configuration to use for re-running tests
     */
    private void runAiTestCases(AiTestingPreferences historicConfig) {
        List<TestType> selectedTestTypes = historicConfig.testTypes();
        List<String> selectedApiPaths = historicConfig.apiPaths();
        List<String> selectedHttpMethods = historicConfig.httpMethods();
        String serverUrl = historicConfig.serverUrl();

        // Validate server URL before proceeding
        if (!validateServerUrl(serverUrl)) {
            return;
        }

        // NOTE: Preferences are NOT saved for re-run operations

        ApiAiTestReportGenerator reportGenerator = new ApiAiTestReportGenerator(apiCollectionEntity,
                openApiSpecFilePath);

        // Authorization and the full HTTP method list come from the collection and the UI as they
        // are now. Only the server URL, test types, paths and selected methods come from the
        // historic run.
        BasicRequestAuthorization auth = getAuthorization();

        // Get all available HTTP methods from UI
        Map<String, Button> httpMethodCheckboxes = ui.getHttpMethodCheckboxes();
        Map<String, String> allHttpMethodsMap = httpMethodCheckboxes.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getKey()));

        // Create configuration parameter object
        ApiAiTestGenerationConfig config = new ApiAiTestGenerationConfig(serverUrl, selectedTestTypes,
                selectedApiPaths, selectedHttpMethods, auth, allHttpMethodsMap, apiCollectionEntity, openApiSpecFilePath);

        // Open dialog to handle test generation with real-time log display
        ApiAiTestGenerationDialog dialog = new ApiAiTestGenerationDialog(Display.getCurrent().getActiveShell(),
                reportGenerator, config, this);

        dialog.openAndGenerate();

        logger.info("AI test generation dialog opened with historic configuration");
    }

    /**
     * Handle successful test generation and update statistics.
     * This method is called by ApiAiTestGenerationDialog after all test phases
     * complete.
     *
     * @param reportGenerator The report generator that executed the tests
     * @param runId           The unique ID for this test run
     */
    public void handleTestGenerationSuccess(ApiAiTestReportGenerator reportGenerator, String runId) {
        // Parse and display test results
        parseAndUpdateTestResults(reportGenerator, runId);

        // Refresh history dropdown to show new results
        refreshHistoryAfterRun();

        // Auto-scroll to the Report button on success
        Display.getDefault().asyncExec(() -> {
            // Runs later on the UI thread, when the part may already be closed, so a disposed
            // button skips the scroll.
            Button btnGenerateTest = ui.getBtnGenerateTest();
            if (btnGenerateTest != null && !btnGenerateTest.isDisposed()) {
                // Scroll down to reveal and focus the Report button
                ui.scrollToOpenReportButton();
            }
        });
    }

    private boolean validateServerUrl(final String serverUrl) {
        // isBlank also rejects input made only of whitespace.
        if (serverUrl == null || serverUrl.isBlank()) {
            showErrorDialog("Please provide a server URL");
            return false;
        }
        if (!URL_VALIDATOR.isValid(serverUrl)) {
            showErrorDialog("Invalid server URL format");
            return false;
        }
        // Runs after URL_VALIDATOR, so when both checks would fail the user sees the format
        // message.
        if (COMMAND_INJECTION_PATTERN.matcher(serverUrl).find()) {
            showErrorDialog("URL contains invalid characters");
            return false;
        }
        return true;
    }

    private void showErrorDialog(final String message) {
        // Every error shown through this method carries the "Invalid Server URL" title.
        MessageDialog.openError(Display.getDefault().getActiveShell(), DIALOG_TITLE_INVALID_SERVER_URL, message);
    }

    /**
     * Parse AI summary report JSON and update statistics.
     * This method orchestrates the parsing, calculation, and saving of test
     * results.
     */
    private void parseAndUpdateTestResults(ApiAiTestReportGenerator reportGenerator, String runId) {
        try {
            // Copy ai summary report to OpenAPI folder
            CatsExecutionService catsService = new CatsExecutionService(apiCollectionEntity, openApiSpecFilePath);
            // A null result means no summary copy exists for this runId, and nothing is parsed or
            // saved.
            String copiedFilePath = catsService.copyCatsSummaryToOpenApiFolder(runId);

            if (copiedFilePath == null) {
                logger.error("Failed to copy AI summary report to OpenAPI folder");
                MessageDialog.openError(Display.getDefault().getActiveShell(), "Error",
                        "Failed to save test results. Please check the logs for details.");
                return;
            }
            logger.info("AI summary copied to: {}", copiedFilePath);

            // Parse the cats execution summary
            ApiCollectionExecutionSummary executionSummary = reportGenerator.parseExecutionSummary(copiedFilePath);
            // Parse and statistics failures return with only a log entry and no dialog.
            if (executionSummary == null) {
                logger.warn("Failed to parse execution summary");
                return;
            }

            // Calculate statistics
            TestResultStatistics statistics = statisticsCalculator.calculateStatistics(executionSummary);
            if (statistics == null) {
                logger.warn("Failed to calculate test statistics");
                return;
            }

            // the counts of the run were tracked by the job that ran it

            // Save to JSON file - pass the copied cats summary JSON path, current config,
            // and runId

            String catsSummaryJsonPath = copiedFilePath;

            // Use reRunConfig if this is a re-run, otherwise use the current config from
            // file
            AiTestingPreferences configForRun = reRunConfig != null ? reRunConfig
                    : preferencesManager.loadPreferences(apiCollectionEntity);

            preferencesManager.saveTestResults(apiCollectionEntity, executionSummary, statistics, catsSummaryJsonPath,
                    runId, configForRun);

            // Link the test run with the current configuration (only if this is not a
            // re-run)
            if (reRunConfig == null && currentConfigId != null && !currentConfigId.isEmpty()) {
                // Only a fresh run is linked to a configuration. A re-run adds a new run entry and
                // leaves the configurations untouched.
                preferencesManager.updateConfigurationRunId(apiCollectionEntity, currentConfigId, runId);
                logger.info("Linked configuration {} with test run {}", currentConfigId, runId);
            } else if (reRunConfig != null) {
                logger.info("Re-run: Created new run entry with historic config - no config update");
            } else {
                logger.warn("No current configuration ID available to link with test run");
            }

            // Clear reRunConfig after use
            reRunConfig = null;

            // Update UI with statistics
            updateStatisticsInUI(statistics);

        } catch (Exception e) {
            // Any failure is logged and reported, and the statistics labels keep their previous values.
            logger.error("Failed to parse AI summary report JSON", e);
            reRunConfig = null;
            Display.getDefault().asyncExec(() -> {
                MessageDialog.openError(Display.getDefault().getActiveShell(), "Error",
                        "Failed to save test results. Please check the logs for details.");
            });
        }
    }

    /**
     * Update the UI with calculated statistics.
     *
     * @param statistics The test result statistics to display
     */
    private void updateStatisticsInUI(TestResultStatistics statistics) {
        // asyncExec lets callers on any thread update the labels, since SWT widgets may only be
        // accessed on the UI thread.
        Display.getDefault().asyncExec(() -> {
            ui.updateTestResultLabels(statistics);
        });
    }

    /**
     * Smart save handler that shows a single dialog and handles both save and
     * update logic.
     * 1. Shows name input dialog
     * 2. Determines if this is a new configuration or an update
     * 3. Performs the appropriate save/update operation
     */
    private void handleSmartSave() {
        // Step 1: Check if current config is being edited
        String currentName = getCurrentConfigName();
        String defaultName = determineDefaultConfigName(currentName);

        // Show single name input dialog
        String newName = promptForConfigName(defaultName);
        // Null covers both Cancel and a blank name, and nothing is saved in either case.
        if (newName == null) {
            return;
        }

        // Step 2: Determine if this is a new configuration or an update
        boolean shouldSaveAsNew = shouldSaveAsNew(currentName, newName);

        // Step 3: Perform the appropriate operation
        if (shouldSaveAsNew) {
            // Create new configuration
            saveAsNewConfiguration(newName);
        } else {
            // Update existing configuration
            updateExistingConfiguration(newName);
        }
    }

    /**
     * Gets the current configuration name if editing an existing config.
     *
     * @return The current config name or null
     */
    private String getCurrentConfigName() {
        if (currentConfigId == null || currentConfigId.isEmpty()) {
            return null;
        }

        for (AiTestingPreferences config : allConfigurations) {
            if (currentConfigId.equals(config.id())) {
                return config.name();
            }
        }
        return null;
    }

    /**
     * Determines the default configuration name.
     *
     * @param currentName The current config name if available
     * @return The default name to show in the dialog
     */
    private String determineDefaultConfigName(String currentName) {
        // With two saved configurations and none selected, the suggested name is "Config 3".
        return currentName != null ? currentName : "Config " + (allConfigurations.size() + 1);
    }

    /**
     * Prompts user for configuration name.
     *
     * @param defaultName The default name
     * @return The entered name or null if cancelled
     */
    private String promptForConfigName(String defaultName) {
        InputDialog dialog = new InputDialog(Display.getDefault().getActiveShell(), "Save Configuration",
                "Configuration name:", defaultName, null);

        if (dialog.open() != InputDialog.OK) {
            return null;
        }

        String name = dialog.getValue();
        if (name == null || name.trim().isEmpty()) {
            return null;
        }

        // Trimmed, so "  Config 1 " matches a current name of "Config 1" and counts as unchanged.
        return name.trim();
    }

    /**
     * Determines if we should save as new configuration or update existing.
     *
     * @param currentName The current config name
     * @param newName     The newly entered name
     * @return true if should save as new, false if should update
     */
    private boolean shouldSaveAsNew(String currentName, String newName) {
        // Save as new if:
        // 1. There's no current config ID (first save)
        // 2. The name has changed from the current config
        // 3. There are no existing configurations

        boolean isNameChanged = currentName != null && !currentName.equals(newName);
        // With currentName "Config 1", entering "Config 1" updates the existing entry. Entering
        // "Config 2" saves a new entry with a fresh id and leaves "Config 1" in place. With no
        // current id, or with no loaded configurations, every save creates a new entry.
        boolean isNewConfig = currentConfigId == null || currentConfigId.isEmpty() || allConfigurations.isEmpty();

        return isNewConfig || isNameChanged;
    }

    /**
     * Saves as a new configuration.
     *
     * @param name The name for the new configuration
     */
    private void saveAsNewConfiguration(String name) {
        // The id is "config-" followed by the first 8 hex characters of a random UUID, for example
        // "config-1a2b3c4d". That gives 32 random bits.
        String newConfigId = "config-" + UUID.randomUUID().toString().substring(0, 8);
        AiTestingPreferences newConfig = createConfigFromUI(newConfigId, name);

        preferencesManager.savePreferences(apiCollectionEntity, newConfig);
        // Set before the refresh so the combo selects the new entry, unless the file's
        // lastUsedConfigId replaces it during the reload.
        currentConfigId = newConfigId;

        refreshConfigurationsAndUI();
        showSuccessMessage("Configuration Saved", "New configuration '" + name + "' has been saved successfully.");
    }

    /**
     * Updates the existing configuration.
     *
     * @param name The new name for the configuration
     */
    private void updateExistingConfiguration(String name) {
        // Keeps currentConfigId, so no new id is created, and runId is passed as null.
        AiTestingPreferences updatedConfig = createConfigFromUI(currentConfigId, name);

        preferencesManager.savePreferences(apiCollectionEntity, updatedConfig);

        refreshConfigurationsAndUI();
        showSuccessMessage("Configuration Updated", "Configuration '" + name + "' has been updated successfully.");
    }

    /**
     * Creates an AiTestingPreferences object from current UI state.
     *
     * @param id   The configuration ID
     * @param name The configuration name
     * @return The created AiTestingPreferences object
     */
    private AiTestingPreferences createConfigFromUI(String id, String name) {
        return new AiTestingPreferences(id,
                name,
                ui.getServerUrl(),
                ui.getSelectedTestTypes(),
                ui.getSelectedApiPaths(),
                ui.getSelectedHttpMethods(),
                null); // runId will be set after test generation
    }

    /**
     * Refreshes the configurations list and UI combo box.
     */
    private void refreshConfigurationsAndUI() {
        loadAllConfigurations();
        refreshConfigurationCombo();
    }

    /**
     * Shows a success message dialog.
     *
     * @param title   The dialog title
     * @param message The message to display
     */
    private void showSuccessMessage(String title, String message) {
        MessageDialog.openInformation(Display.getDefault().getActiveShell(), title, message);
    }

    /**
     * Handle configuration selection from dropdown.
     * When a user selects a configuration, load it into the UI.
     */
    private void handleConfigurationSelection() {
        Combo combo = ui.getComboConfigurations();
        if (combo == null || combo.getSelectionIndex() < 0) {
            return;
        }

        int index = combo.getSelectionIndex();
        // With no configurations the combo holds only a placeholder at index 0, and this check
        // makes selecting it do nothing.
        if (index < allConfigurations.size()) {
            AiTestingPreferences selectedConfig = allConfigurations.get(index);
            currentConfigId = selectedConfig.id();

            // Load the selected configuration into the UI
            ui.applyPreferences(selectedConfig);

            // Save the selection as the last used config
            preferencesManager.savePreferences(apiCollectionEntity, selectedConfig);
        }
    }

    /**
     * Handle history selection from dropdown.
     * When a user selects a test run, display its statistics and configuration.
     */
    private void handleHistorySelection() {
        Combo combo = ui.getComboHistory();
        Button btnReRun = ui.getBtnReRun();
        if (combo == null || btnReRun == null) {
            return;
        }

        int index = combo.getSelectionIndex();
        // Combo entries follow the order of resultsData.runs(), as filled by
        // loadAndRefreshHistory. An index of -1 means nothing is selected.
        if (index >= 0) {
            // Enable Re-Run button
            btnReRun.setEnabled(true);

            // Load and update statistics for selected test run
            TestResultsData resultsData = preferencesManager.loadTestResults(apiCollectionEntity);
            if (resultsData != null && resultsData.runs() != null && index < resultsData.runs().size()) {
                TestResultRun selectedRun = resultsData.runs().get(index);
                updateStatisticsInUI(selectedRun.statistics());

                // Update history configuration table
                ui.updateHistoryConfigTable(selectedRun.configuration());

                // Store the selected run ID for ai analysis
                currentSelectedRunId = selectedRun.runId();
                logger.info("Selected run ID for viewing: {}", currentSelectedRunId);
            }
        } else {
            // Disable Re-Run button when no history item is selected
            btnReRun.setEnabled(false);

            // Hide the history table and clear the selected run ID
            ui.hideHistoryConfigTable();
            currentSelectedRunId = null;
        }
    }

    /**
     * Handle re-run button click.
     * Loads the configuration from the selected history entry and triggers test
     * generation.
     */
    private void handleReRun() {
        Combo combo = ui.getComboHistory();
        if (combo == null || combo.getSelectionIndex() < 0) {
            return;
        }

        int index = combo.getSelectionIndex();
        TestResultsData resultsData = preferencesManager.loadTestResults(apiCollectionEntity);
        // The history is read again from file, so the selected index is checked against the
        // current number of runs.
        if (resultsData == null || resultsData.runs() == null || index >= resultsData.runs().size()) {
            MessageDialog.openWarning(Display.getDefault().getActiveShell(), "Cannot Re-Run",
                    "Unable to load configuration from selected history entry.");
            return;
        }

        TestResultRun selectedRun = resultsData.runs().get(index);
        AiTestingPreferences historicConfig = selectedRun.configuration();

        if (historicConfig == null) {
            MessageDialog.openWarning(Display.getDefault().getActiveShell(), "Cannot Re-Run",
                    "The selected history entry does not contain configuration information.");
            return;
        }

        // Store the historic config for use by
        // parseAndUpdateTestResults/handleTestGenerationSuccess
        reRunConfig = historicConfig;

        // Trigger test generation with the historic configuration parameters
        runAiTestCases(historicConfig);
    }

    public void savePreferences() {
        // Determine which configuration to use
        String configId;
        String configName;

        // Only null counts as "no selection" here; an empty id is used as given. With no
        // selection, every fresh run saves under the fixed id "config-default".
        if (currentConfigId != null) {
            // Use the currently selected configuration
            configId = currentConfigId;
            // Find the configuration name
            configName = "Auto-saved Configuration";
            // The name stays "Auto-saved Configuration" when the id is not among the loaded
            // configurations.
            for (AiTestingPreferences config : allConfigurations) {
                if (configId.equals(config.id())) {
                    configName = config.name();
                    break;
                }
            }
        } else {
            // No configuration selected - treat as default config
            configId = "config-default";
            configName = "Auto-saved Configuration";
        }

        // Create preferences object from current UI state
        AiTestingPreferences preferences = new AiTestingPreferences(
                configId,
                configName,
                ui.getServerUrl(),
                ui.getSelectedTestTypes(),
                ui.getSelectedApiPaths(),
                ui.getSelectedHttpMethods(),
                null // runId will be set after test generation completes
        );

        preferencesManager.savePreferences(apiCollectionEntity, preferences);

        // Store the config ID for later use
        currentConfigId = configId;
    }

    private void loadAllConfigurations() {
        // Cleared first so that a missing, unreadable or malformed file leaves an empty list
        // instead of the previous contents.
        allConfigurations.clear();
        String preferencesFilePath = getPreferencesFilePath();
        if (preferencesFilePath == null)
            return;

        try {
            JsonNode rootNode = parsePreferencesFile(preferencesFilePath);
            if (rootNode == null)
                return;

            loadConfigurationsFromJson(rootNode);
            // Runs after the configurations are read. It overwrites currentConfigId whenever the
            // file holds lastUsedConfigId, even right after saveAsNewConfiguration has set it.
            loadLastUsedConfigId(rootNode);

        } catch (Exception e) {
            logger.error("Failed to load all configurations", e);
        }
    }

    private JsonNode parsePreferencesFile(String filePath) throws Exception {
        File preferencesFile = new File(filePath);
        // A missing file is not an error. It yields no configurations and leaves currentConfigId
        // unchanged.
        if (!preferencesFile.exists())
            return null;

        ObjectMapper mapper = new ObjectMapper();
        return mapper.readTree(preferencesFile);
    }

    private void loadConfigurationsFromJson(JsonNode rootNode) {
        if (!rootNode.has("configurations") || !rootNode.get("configurations").isArray()) {
            return;
        }

        for (JsonNode configNode : rootNode.get("configurations")) {
            AiTestingPreferences config = parseConfigurationNode(configNode);
            if (config != null) {
                allConfigurations.add(config);
            }
        }
    }

    private AiTestingPreferences parseConfigurationNode(JsonNode configNode) {
        // Only a missing "id" key skips the entry. An explicit JSON null becomes the text "null"
        // through asText(), so the entry is kept with that id. The other string fields read below
        // behave the same way.
        String id = configNode.has("id") ? configNode.get("id").asText() : null;
        if (id == null) {
            return null;
        }

        String name = configNode.has("name") ? configNode.get("name").asText() : "Unnamed";
        String serverUrl = configNode.has("serverUrl") ? configNode.get("serverUrl").asText() : null;
        List<TestType> testTypes = parseTestTypeListField(configNode, "testTypes");
        List<String> apiPaths = parseJsonArray(configNode, "apiPaths");
        List<String> httpMethods = parseJsonArray(configNode, "httpMethods");
        String runId = configNode.has("runId") ? configNode.get("runId").asText() : null;

        return new AiTestingPreferences(id, name, serverUrl, testTypes, apiPaths, httpMethods, runId);
    }

    private java.util.List<String> parseJsonArray(JsonNode node, String fieldName) {
        java.util.List<String> result = new java.util.ArrayList<>();
        if (!node.has(fieldName) || !node.get(fieldName).isArray()) {
            return result;
        }
        for (JsonNode item : node.get(fieldName)) {
            // asText() turns numbers and booleans into their text and gives an empty string for
            // nested arrays or objects.
            result.add(item.asText());
        }
        return result;
    }

    private java.util.List<TestType> parseTestTypeListField(JsonNode node, String fieldName) {
        java.util.List<TestType> result = new java.util.ArrayList<>();
        if (!node.has(fieldName) || !node.get(fieldName).isArray()) {
            return result;
        }
        for (JsonNode item : node.get(fieldName)) {
            // TestType.valueOf needs the exact enum constant name. An unknown or differently cased
            // value throws IllegalArgumentException, and the catch in loadAllConfigurations ends
            // the load there. Configurations added before that point stay, while later entries and
            // lastUsedConfigId are not loaded.
            result.add(TestType.valueOf(item.asText()));
        }
        return result;
    }

    private void loadLastUsedConfigId(JsonNode rootNode) {
        if (rootNode.has("lastUsedConfigId")) {
            currentConfigId = rootNode.get("lastUsedConfigId").asText();
        }
    }

    private void refreshConfigurationCombo() {
        Combo combo = ui.getComboConfigurations();
        if (combo == null || combo.isDisposed()) {
            return;
        }

        combo.removeAll();

        // A placeholder keeps the combo non-empty. currentConfigId is cleared because there is no
        // configuration it could refer to.
        if (allConfigurations.isEmpty()) {
            combo.add("No saved configurations");
            combo.select(0);
            combo.setEnabled(false);
            currentConfigId = null;
            return;
        }

        for (AiTestingPreferences config : allConfigurations) {
            combo.add(config.name() != null ? config.name() : config.id());
        }

        // Falls back to the first entry when currentConfigId is null or is not found.
        int selectedIndex = 0;
        if (currentConfigId != null) {
            for (int i = 0; i < allConfigurations.size(); i++) {
                if (currentConfigId.equals(allConfigurations.get(i).id())) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        combo.select(selectedIndex);
        combo.setEnabled(true);
    }

    private String getPreferencesFilePath() {
        if (apiCollectionEntity == null || apiCollectionEntity.getProject() == null) {
            return null;
        }

        String openApiSpecFileName = apiCollectionEntity.getOpenApiSpecFileName();
        if (openApiSpecFileName == null || openApiSpecFileName.isEmpty()) {
            return null;
        }

        // For "petstore.yaml" the file is
        // <project>/<OPENAPI_SPECIFICATION_FOLDER_NAME>/petstore/ai_testing_preferences.json. A
        // spec named only ".yaml" has no base name and yields null, as does a null or empty spec
        // file name.
        String fileNameWithoutExtension = FilenameUtils.removeExtension(openApiSpecFileName);
        if (fileNameWithoutExtension == null || fileNameWithoutExtension.isEmpty()) {
            return null;
        }

        fileNameWithoutExtension = NamingUtil.sanitizeFileName(fileNameWithoutExtension);
        String projectFolderLocation = apiCollectionEntity.getProject().getFolderLocation();
        String baseDirectory = projectFolderLocation + File.separator
                + ComposerWebserviceMessageConstants.OPENAPI_SPECIFICATION_FOLDER_NAME + File.separator
                + fileNameWithoutExtension;

        return baseDirectory + File.separator + "ai_testing_preferences.json";
    }

    /**
     * Load saved preferences into UI components.
     * This method supports the multiple configurations feature.
     */
    public void loadPreferences() {
        loadAllConfigurations();
        refreshConfigurationCombo();

        AiTestingPreferences preferences = preferencesManager.loadPreferences(apiCollectionEntity);
        if (preferences != null) {
            // Replaces currentConfigId after the combo selection was already made from the file,
            // and the combo is not re-selected here.
            currentConfigId = preferences.id();
            ui.applyPreferences(preferences);
        }
    }

    /**
     * Load and display existing test results from saved preferences.
     * This method loads the latest test result and updates the statistics labels.
     * Also loads and displays all test history in the dropdown.
     */
    public void loadAndDisplayTestResults() {
        // First, load and display history dropdown
        loadAndRefreshHistory();

        // Then load and display the latest result
        TestResultRun latestResult = preferencesManager.loadLatestTestResult(apiCollectionEntity);

        if (latestResult == null) {
            logger.info("No test results available to display");
            return;
        }

        TestResultStatistics statistics = latestResult.statistics();
        updateStatisticsInUI(statistics);

        // Set the current selected run ID from the latest result
        currentSelectedRunId = latestResult.runId();
        logger.info("Loaded and displayed test results from run: {}", latestResult.runId());
    }

    public String getCurrentSelectedRunId() {
        return this.currentSelectedRunId;
    }

    /**
     * Load test results from file and populate the history dropdown.
     */
    private void loadAndRefreshHistory() {
        Combo combo = ui.getComboHistory();
        if (combo == null || combo.isDisposed()) {
            return;
        }

        combo.removeAll();

        TestResultsData resultsData = preferencesManager.loadTestResults(apiCollectionEntity);
        // With no runs, the Re-Run button is disabled and the table is hidden, the same state
        // handleHistorySelection sets for an empty selection.
        if (resultsData == null || resultsData.runs() == null || resultsData.runs().isEmpty()) {
            combo.add("No test history available");
            combo.select(0);
            combo.setEnabled(false);
            // Disable Re-Run button when no history is available
            Button btnReRun = ui.getBtnReRun();
            if (btnReRun != null && !btnReRun.isDisposed()) {
                btnReRun.setEnabled(false);
            }
            // Hide history configuration table when no history is available
            ui.hideHistoryConfigTable();
            return;
        }

        // Format the runs list with readable timestamps
        java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (TestResultRun run : resultsData.runs()) {
            try {
                // Parse ISO 8601 timestamp and format it
                java.time.Instant instant = java.time.Instant.parse(run.timestamp());
                java.util.Date date = java.util.Date.from(instant);
                String formattedDate = dateFormat.format(date);
                String displayText = formattedDate + " - " + run.statistics().totalTests() + " tests";
                combo.add(displayText);
            } catch (Exception e) {
                // Fallback to simple format if parsing fails
                combo.add(run.timestamp() + " - " + run.statistics().totalTests() + " tests");
            }
        }

        // Select the first item
        combo.select(0);
        combo.setEnabled(true);

        // Enable Re-Run button when history is available
        Button btnReRun = ui.getBtnReRun();
        if (btnReRun != null && !btnReRun.isDisposed()) {
            btnReRun.setEnabled(true);
        }

        // Populate history configuration table for the first item
        if (!resultsData.runs().isEmpty()) {
            // Index 0 is the entry selected above, so the table and currentSelectedRunId match
            // what the combo shows.
            TestResultRun latestRun = resultsData.runs().get(0);
            ui.updateHistoryConfigTable(latestRun.configuration());
            // Store the runId of the selected item
            currentSelectedRunId = latestRun.runId();
        }
    }

    /**
     * Refresh the history dropdown on the UI thread.
     */
    private void refreshHistoryAfterRun() {
        // Posted to the UI thread so this can be called from any thread; the combo may only be
        // touched on the UI thread.
        Display.getDefault().asyncExec(() -> {
            loadAndRefreshHistory();
        });
    }

    /**
     * Generate AI Reports for a test run in a background job.
     *
     * @param runId The test run ID
     */
    public void generateAiReports(String runId) {
        if (runId == null || runId.isEmpty()) {
            logger.error("Cannot generate AI reports: runId is null or empty");
            MessageDialog.openError(Display.getDefault().getActiveShell(), "Error",
                    "Cannot generate AI reports: Invalid run ID");
            return;
        }

        // Get the AI summary report JSON path
        String catsSummaryPath = getCatsSummaryPathForRun(runId);

        // Checked on the UI thread before scheduling, so a missing summary produces an error
        // dialog and no job is started.
        if (catsSummaryPath == null || !new java.io.File(catsSummaryPath).exists()) {
            logger.error("AI summary report not found for runId: {}", runId);
            MessageDialog.openError(Display.getDefault().getActiveShell(), "Error",
                    "Ai test results not found. Please run AI tests first.");
            return;
        }

        // Run the AI report generation in a background job
        Job aiReportJob = new Job("Generating AI Report") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                // Job.run executes on a worker thread, so every dialog and widget update below is
                // posted with asyncExec.
                try {
                    // Create the AI report generation service
                    AiReportGenerationService service = new AiReportGenerationService(
                            apiCollectionEntity, openApiSpecFilePath, catsSummaryPath, runId);

                    // Inject services from the context
                    IEclipseContext context = getEclipseContext();
                    // Without a context the service still runs, but fields it expects to have
                    // injected stay unset.
                    if (context != null) {
                        ContextInjectionFactory.inject(service, context);
                    } else {
                        logger.warn("Eclipse context not available, dependency injection may fail");
                    }

                    // Run the service
                    service.run(monitor);

                    // Show success message on UI thread
                    Display.getDefault().asyncExec(() -> {
                        // openInformation blocks until the dialog is closed, and
                        // refreshHistoryAfterRun then posts another runnable, so the history
                        // reloads after the user dismisses the message.
                        MessageDialog.openInformation(Display.getDefault().getActiveShell(),
                                "Success", "AI report generated successfully!");

                        // Refresh the history dropdown
                        refreshHistoryAfterRun();
                    });

                    return Status.OK_STATUS;

                } catch (Exception e) {
                    logger.error("Failed to generate AI report for runId: {}", runId, e);
                    Display.getDefault().asyncExec(() -> {
                        MessageDialog.openError(Display.getDefault().getActiveShell(),
                                "AI Report Generation Failed",
                                "Failed to generate AI report: " + e.getMessage());
                    });
                    // The exception message may be null, which then appears as "null" in both the
                    // dialog and the status text.
                    return new Status(Status.ERROR, "com.evvania.katalon.composer.webservice",
                            "AI report generation failed: " + e.getMessage(), e);
                }
            }
        };

        aiReportJob.setUser(true); // Show progress to the user
        aiReportJob.schedule();
    }

    /**
     * Get the Eclipse service context for dependency injection.
     *
     * @return The Eclipse context, or null if not available
     */
    private IEclipseContext getEclipseContext() {
        try {
            // Outside an OSGi framework getBundle returns null. The resulting exception is caught,
            // so callers get null.
            return org.eclipse.e4.core.contexts.EclipseContextFactory
                    .getServiceContext(org.osgi.framework.FrameworkUtil
                            .getBundle(this.getClass())
                            .getBundleContext());
        } catch (Exception e) {
            logger.error("Failed to get Eclipse context", e);
            return null;
        }
    }

    /**
     * Get the ai summary report JSON path for a specific runId.
     *
     * @param runId The test run ID
     * @return The file path to the AI summary report JSON, or null if not found
     */
    private String getCatsSummaryPathForRun(String runId) {
        String openApiFolder = preferencesManager.getHtmlReportFolder(apiCollectionEntity);
        if (openApiFolder == null) {
            return null;
        }

        // Look for the file with runId suffix
        String catsSummaryWithId = openApiFolder + File.separator + "tests-summary-report_" + runId
                + ".json";
        if (new java.io.File(catsSummaryWithId).exists()) {
            return catsSummaryWithId;
        }

        // Return null if not found (AI summary is required)
        return null;
    }

    /**
     * Get the AI analysis file path for a specific runId.
     *
     * @param runId The test run ID
     * @return The file path to the AI analysis JSON, or null if not found
     */
    private String getAiAnalysisFilePathForRun(String runId) {
        String openApiFolder = preferencesManager.getHtmlReportFolder(apiCollectionEntity);
        if (openApiFolder == null) {
            return null;
        }

        // Try to find file with runId suffix
        String aiAnalysisWithId = openApiFolder + File.separator + "ai_analysis_" + runId + ".json";
        if (new java.io.File(aiAnalysisWithId).exists()) {
            return aiAnalysisWithId;
        }

        return null;
    }

}
