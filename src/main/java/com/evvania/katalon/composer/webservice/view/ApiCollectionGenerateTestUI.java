/*
 * Builds and drives an SWT tab for configuring and reviewing generated API tests for an OpenAPI
 * API collection. The constructor parses the spec file into cached paths, HTTP methods and a
 * server URL, creates the ApiCollectionGenerateTestPart with this view, and then builds the tab.
 * The cards and checkboxes read the caches, and the checkbox maps they fill back the public
 * getters. The part is given this view, and the public update and show/hide methods are what it
 * can call to fill it. Collections that are not root OpenAPI 3.0 collections get only a notice. A
 * legacy root collection with no spec file gets a file browser, and a valid pick rebuilds the
 * whole tab.
 */
package com.evvania.katalon.composer.webservice.view;

import com.evvania.katalon.composer.components.util.ColorUtil;
import com.evvania.katalon.composer.webservice.constants.ComposerWebserviceMessageConstants;
import com.evvania.katalon.composer.webservice.constants.TestType;
import com.evvania.katalon.composer.webservice.parser.OpenApiSpecParser;
import com.evvania.katalon.composer.webservice.parts.ApiCollectionGenerateTestPart;
import com.evvania.katalon.composer.webservice.report.ApiAiTestReportGenerator;
import com.evvania.katalon.composer.webservice.viewmodel.AiTestingPreferences;
import com.evvania.katalon.composer.webservice.viewmodel.TestResultStatistics;
import com.evvania.katalon.controller.FolderController;
import com.evvania.katalon.entity.folder.ApiCollectionEntity;
import com.evvania.katalon.entity.folder.FolderEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns every widget of one generation tab and the maps linking checkboxes to spec values. State is
 * replaced when a legacy spec file is picked: the path, caches, part and checkbox collections are
 * reset and the tab is rebuilt, so widget fields always point at the newest tab.
 */
public class ApiCollectionGenerateTestUI {

    private static final Logger logger = LoggerFactory.getLogger(ApiCollectionGenerateTestUI.class);

    /**
     * Used as the tab text and also as the key that refreshTabWithFullUI matches to find and
     * remove the old tab, so both places must keep using this constant.
     */
    private static final String TAB_TITLE_TEST_GENERATION = "Generate Test (Beta)";

    // Card and section dimensions
    private static final int OVERVIEW_CARD_WIDTH = 180;

    private static final int OVERVIEW_CARD_HEIGHT = 120;

    /**
     * Config cards take their width from OVERVIEW_CARD_WIDTH and their height from this value, so
     * all server and configuration cards share one size hint.
     */
    private static final int CONFIG_CARD_HEIGHT = 100;

    private static final int CATEGORY_CARD_WIDTH = 140;

    private static final int CATEGORY_CARD_HEIGHT = 150;

    private static final int TEXT_HEIGHT = 25;

    /**
     * Only the Generate Test button uses this width, while BUTTON_HEIGHT is shared with the Open
     * Report button.
     */
    private static final int BUTTON_WIDTH = 180;

    private static final int BUTTON_HEIGHT = 35;

    // Color constants
    private static final String COLOR_BLUE = "#2196F3";

    /**
     * Hex colour strings are resolved through ColorUtil.getColor wherever a widget or painted
     * border needs them.
     */
    private static final String COLOR_GREEN = "#4CAF50";

    private static final String COLOR_ORANGE = "#FF9800";

    private static final String COLOR_RED = "#F44336";

    private static final String COLOR_WHITE = "#FFFFFF";

    /**
     * Background of the configuration box, its header, the results group and the history header,
     * so these regions read as one panel.
     */
    private static final String GRAY_LIGHT_COLOR = "#F5F5F5";

    // Data keys
    private static final String DATA_KEY_LABELS = "labels";

    /**
     * Key under which an overview card stores its percentage label; updateCard reads it back, and
     * cards built without a percentage never set it.
     */
    private static final String DATA_KEY_PERCENTAGE = "percentage";

    // Labels
    private static final String LABEL_SERVER_URL = "Server URL";

    private static final String LABEL_OPEN_API_SPEC_FILE_PATH = "Open API Spec File path";

    private static final String LABEL_TEST_CONFIGURATION = "Test Configuration";

    private static final String LABEL_TEST_TYPE = "Test Type";

    private static final String LABEL_API_PATH = "API Path";

    private static final String LABEL_HTTP_METHOD = "HTTP Method";

    private static final String LABEL_GENERATE_TEST = "Generate Test";

    private static final String LABEL_TOTAL_TESTS = "TOTAL TESTS";

    private static final String LABEL_PASSED = "PASSED";

    private static final String LABEL_WARNINGS = "WARNINGS";

    private static final String LABEL_ERRORS = "ERRORS";

    private static final String LABEL_CATEGORY_WISE_TEST_RESULTS = "Category-wise Test Results";

    private static final String LABEL_OPEN_REPORT = "View detailed HTML Report";

    /**
     * Placeholder shown in the read-only path box of the legacy file browser until a file is
     * chosen.
     */
    private static final String LABEL_NO_FILE_SELECTED = "No file selected";

    private static final String LABEL_BROWSE = "Browse...";

    private static final String LABEL_NO_API_PATHS_FOUND = "No API paths found in OpenAPI specification.";

    private static final String LABEL_NO_HTTP_METHODS_FOUND = "No HTTP methods found in OpenAPI specification.";

    /**
     * Shown by createNonRootOpenApiView as the whole tab content when isRootOpenApiCollection
     * returns false.
     */
    private static final String LABEL_AI_TEST_GENERATION_AVAILABLE_ONLY_FOR_ROOT = "AI Test generation is available only for OpenAPI imported API Collection's root folder.";

    private static final String LABEL_CONFIGURATION_USED = "Configuration used";

    private static final String LABEL_RESULT = "Results";

    // Test categories
    private static final TestType[] CATEGORIES = TestType.values();

    // Message constants
    private static final String MSG_FOLDER_NOT_FOUND = "Folder Not Found";

    /**
     * Shown when the project has no spec folder, before any file dialog opens.
     */
    private static final String MSG_FOLDER_NOT_FOUND_DETAILS = "The 'OpenAPI Specification' folder does not exist in this project. Please import an OpenAPI specification first.";

    private static final String MSG_INVALID_LOCATION = "Invalid Location";

    /**
     * Shown when the chosen file is not directly inside the spec folder, including files in its
     * subfolders.
     */
    private static final String MSG_INVALID_LOCATION_DETAILS = "Please select a file from the 'OpenAPI Specification' folder only.";

    private static final String MSG_INVALID_OPENAPI_FILE = "Invalid OpenAPI File";

    /**
     * Shown when parseTitle yields a blank title for the chosen file, which is the only content
     * check made before the file is linked.
     */
    private static final String MSG_INVALID_OPENAPI_FILE_DETAILS = "Unable to extract title from the selected OpenAPI specification file. Please ensure the file is a valid OpenAPI specification.";

    private static final String MSG_SUCCESS = "Success";

    /**
     * Shown only after the file name has been stored on the entity and the folder saved.
     */
    private static final String MSG_SUCCESS_DETAILS = "OpenAPI specification file linked successfully.";

    private static final String MSG_ERROR = "Error";

    /**
     * Joined with the exception message, or with the exception's simple class name when the
     * message is null.
     */
    private static final String MSG_ERROR_DETAILS_PREFIX = "An error occurred while processing the OpenAPI specification file: ";

    // Dialog constants
    private static final String DIALOG_SELECT_OPENAPI_SPEC = "Select OpenAPI Specification File";

    /**
     * Filter names pair by index with the extensions set in openFileDialog: JSON first, then YAML
     * with either suffix.
     */
    private static final String FILTER_JSON = "JSON Files (*.json)";

    private static final String FILTER_YAML = "YAML Files (*.yaml, *.yml)";

    // UI Components - Test Configuration
    private Button btnGenerateTest;

    /**
     * Created enabled with no listener attached in this class; it is handed out through
     * getBtnSaveConfig.
     */
    private Button btnSaveConfig;

    /**
     * Created disabled, and nothing in this class enables it; it is reached through getBtnReRun.
     */
    private Button btnReRun;

    /**
     * Null until the full view is built, and stays null in the non-root notice view.
     */
    private Text txtServerUrl;

    // UI Components - Test Results
    private Composite testResultsGroup;

    /**
     * Clicking it exports the HTML report for the run the part reports as selected;
     * scrollToOpenReportButton scrolls the page to it.
     */
    private Button btnOpenReport;

    private Button btnGenerateKatalonTest;

    /**
     * Outer scroll container of the whole tab; its minimum size is taken once from the content
     * when the tab is built.
     */
    private ScrolledComposite scrollable;

    /**
     * Read-only drop-down whose items are not set in this class; it is exposed through
     * getComboConfigurations.
     */
    private Combo comboConfigurations;

    private Combo comboHistory;

    /**
     * Two-column grid of field name and value rows that updateHistoryConfigTable rebuilds; it
     * starts hidden and excluded from layout.
     */
    private Composite historyConfigTable;

    /**
     * Heading shown and hidden together with historyConfigTable so the label never appears without
     * its table.
     */
    private Label configUsedLabel;

    // Consolidated label fields
    private Label lblTotalTestCases;

    /**
     * Each of these is the value label (index 1 of the labels array) of its overview card,
     * captured once at creation so updates need no lookup.
     */
    private Label lblPassedTestCases;

    private Label lblFailedTestCases;

    private Label lblWarningsTestCases;

    /**
     * Overview cards are kept so updateCard can reach the percentage label stored on each card and
     * relayout it.
     */
    private Composite totalTestsCard;

    private Composite passedCard;

    private Composite warningsCard;

    private Composite errorsCard;

    // Data structures
    private static class CategoryCardData {
        String title;

        String icon;

        /**
         * The bordered composite that holds this category's labels; it is set after construction
         * by createCategoryCards.
         */
        Composite card;

        /**
         * Value labels filled by createAndAssignCategoryLabels; they stay null until then, and
         * updateCard skips null labels.
         */
        Label passed, warnings, errors, total;

        /**
         * Leaves card and the four labels null; callers must assign them before the entry is used
         * for updates.
         */
        CategoryCardData(String title, String icon) {
            this.title = title;
            this.icon = icon;
        }
    }

    /**
     * Keyed by TestType display name, which updateTestResultLabels uses again for lookup; two
     * types with the same display name would share one entry, the later overwriting the earlier.
     */
    private Map<String, CategoryCardData> categoryCards = new HashMap<>();

    /**
     * Filled in TestType.values() order, with each checkbox holding its TestType as widget data
     * for getSelectedTestTypes.
     */
    private List<Button> testTypeCheckboxes = new ArrayList<>();

    /**
     * Keyed by the raw spec path while the checkbox text shows the converted label, so selections
     * and preferences use raw paths. Being a HashMap, iteration order is not the spec order.
     */
    private Map<String, Button> apiPathCheckboxes = new HashMap<>();

    /**
     * Keyed by the method string, which is also the checkbox text.
     */
    private Map<String, Button> httpMethodCheckboxes = new HashMap<>();

    /**
     * Null while no spec path is known; the card builders treat null the same as an empty list.
     */
    private List<String> cachedApiPaths;

    private List<String> cachedHttpMethods;

    /**
     * Prefills the server URL box when non-empty; otherwise the box starts blank.
     */
    private String cachedServerUrl;

    /**
     * Kept so the file browser listener can rebuild the tab inside the same folder.
     */
    private CTabFolder currentTabFolder;

    private ApiCollectionEntity apiCollectionEntity;

    /**
     * May be null for a legacy collection; set to the chosen file when refreshTabWithFullUI runs.
     */
    private String openApiSpecFilePath;

    /**
     * Replaced by refreshTabWithFullUI, so listeners read this field at click time rather than
     * capturing an instance.
     */
    private ApiCollectionGenerateTestPart part;

    private OpenApiSpecParser openApiSpecParser;

    /**
     * Order matters: the caches must be filled before createTab because the cards read them, and
     * part must exist before createTab because the tab build ends by calling part.loadPreferences
     * and part.loadAndDisplayTestResults.
     */
    public ApiCollectionGenerateTestUI(CTabFolder tabFolder, ApiCollectionEntity apiCollectionEntity,
            String openApiSpecFilePath) {
        this.apiCollectionEntity = apiCollectionEntity;
        this.openApiSpecFilePath = openApiSpecFilePath;
        this.openApiSpecParser = new OpenApiSpecParser();
        initializeOpenApiCache();

        part = new ApiCollectionGenerateTestPart(this, apiCollectionEntity, openApiSpecFilePath);

        createTab(tabFolder);
    }

    /**
     * With a null path the caches keep their current values, which are null at construction, so
     * the cards show their "no items" messages.
     */
    private void initializeOpenApiCache() {
        if (openApiSpecFilePath != null) {
            cachedApiPaths = openApiSpecParser.parseApiPaths(openApiSpecFilePath);
            cachedHttpMethods = openApiSpecParser.parseHttpMethods(openApiSpecFilePath);
            cachedServerUrl = openApiSpecParser.parseServerUrl(openApiSpecFilePath);
        }
    }

    /**
     * Picks one of three views: the non-root notice, the full view with a file browser for a
     * legacy collection lacking a spec, or the full view showing the spec path read-only.
     */
    private void createTab(CTabFolder tabFolder) {
        this.currentTabFolder = tabFolder;

        // Returns before any configuration or results widget is created, so those fields stay null
        // here and neither part loading call is made.
        if (!isRootOpenApiCollection()) {
            createNonRootOpenApiView(tabFolder);
            return;
        }

        // A collection counts as legacy when its stored spec file name is blank. It only needs the
        // browser when no path was passed in either, so a legacy collection given a path gets the
        // read-only view.
        boolean isLegacyCollection = StringUtils.isBlank(apiCollectionEntity.getOpenApiSpecFileName());
        boolean needsFileBrowser = isLegacyCollection && StringUtils.isBlank(openApiSpecFilePath);

        // The new item is appended last in the folder, which refreshTabWithFullUI relies on when
        // it selects the last item after a rebuild.
        CTabItem tabAiTesting = new CTabItem(tabFolder, SWT.NONE);
        tabAiTesting.setText(TAB_TITLE_TEST_GENERATION);

        // Main content with scrolling
        Composite aiTestComposite = new Composite(tabFolder, SWT.NONE);
        aiTestComposite.setLayout(new GridLayout(1, false));
        aiTestComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        scrollable = new ScrolledComposite(aiTestComposite, SWT.V_SCROLL | SWT.H_SCROLL);
        scrollable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Composite contentComposite = new Composite(scrollable, SWT.NONE);
        // One column with 20 pixels between rows stacks the configuration box above the results
        // section.
        contentComposite.setLayout(createGridLayout(1, 0, 0, 0, 20));

        // Create sections in order: Test Configuration (first) then Test Results
        createMainConfigurationBox(contentComposite, needsFileBrowser);
        createTestResultsSection(contentComposite);

        scrollable.setContent(contentComposite);
        scrollable.setExpandHorizontal(true);
        scrollable.setExpandVertical(true);
        // The minimum size is measured from the content as built here; the scroll bars appear once
        // the viewport is smaller than that size.
        scrollable.setMinSize(contentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));

        tabAiTesting.setControl(aiTestComposite);

        // These run last so any widget the part reaches through this view's getters and update
        // methods already exists.
        part.loadPreferences();
        part.loadAndDisplayTestResults();
    }

    /**
     * Delegates to the current part; refreshTabWithFullUI calls the same method on its newly
     * created part after a rebuild.
     */
    public void registerButtonListener() {
        part.registerButtonListener();
    }

    // Public getter methods
    public List<TestType> getSelectedTestTypes() {
        // The result follows TestType.values() order because the checkbox list was filled in that
        // order; checkboxes without TestType data are dropped.
        return testTypeCheckboxes.stream()
                .filter(Button::getSelection)
                .map(checkbox -> (TestType) checkbox.getData())
                .filter(type -> type != null)
                .collect(Collectors.toList());
    }

    /**
     * Returns raw spec paths (map keys), not the underscore labels shown on screen, in HashMap
     * iteration order.
     */
    public List<String> getSelectedApiPaths() {
        return getSelectedItems(apiPathCheckboxes);
    }

    /**
     * Returns the method strings of the checked boxes in HashMap iteration order; empty when the
     * spec listed no methods.
     */
    public List<String> getSelectedHttpMethods() {
        return getSelectedItems(httpMethodCheckboxes);
    }

    /**
     * Returns the text exactly as typed, without trimming. It needs the full view, since the field
     * is null in the non-root notice view.
     */
    public String getServerUrl() {
        return txtServerUrl.getText();
    }

    public Button getBtnGenerateTest() {
        return btnGenerateTest;
    }

    public Button getBtnSaveConfig() {
        return btnSaveConfig;
    }

    public Button getBtnReRun() {
        return btnReRun;
    }

    public Combo getComboConfigurations() {
        return comboConfigurations;
    }

    public Combo getComboHistory() {
        return comboHistory;
    }

    /**
     * Hands out the live map held by this view, so changes made through it affect later selection
     * reads.
     */
    public Map<String, Button> getHttpMethodCheckboxes() {
        return httpMethodCheckboxes;
    }

    /**
     * Scrolls the results view so that the Open Report button is visible
     */
    public void scrollToOpenReportButton() {
        // Deferred to the UI thread's queue so pending layout has run and locations are current;
        // the disposal checks cover the tab being closed or rebuilt in between.
        Display.getDefault().asyncExec(() -> {
            if (btnOpenReport != null && !btnOpenReport.isDisposed() && scrollable != null
                    && !scrollable.isDisposed()) {
                Control content = scrollable.getContent();
                if (content != null && !content.isDisposed()) {
                    // The button's location is relative to its parent, so the loop adds each
                    // ancestor's offset until it reaches the scrolled content. Example: button at
                    // y=40 in a results group at y=700 gives 740, and the origin becomes 640,
                    // leaving 100 pixels above the button; Math.max keeps small values from going
                    // negative.
                    int buttonY = btnOpenReport.getLocation().y;
                    Composite parent = btnOpenReport.getParent();
                    while (parent != null && parent != content) {
                        buttonY += parent.getLocation().y;
                        parent = parent.getParent();
                    }
                    scrollable.setOrigin(0, Math.max(0, buttonY - 100));
                }
            }
        });
    }

    /**
     * Apply loaded preferences to UI components
     */
    public void applyPreferences(AiTestingPreferences preferences) {
        // Null preference fields become empty sets, which uncheck every box of that kind. A
        // failure anywhere, including a null preferences object, is logged and skips the remaining
        // steps.
        try {
            if (txtServerUrl != null && !txtServerUrl.isDisposed()) {
                // A null URL clears the field, overwriting any server URL prefilled from the spec.
                String serverUrl = preferences.serverUrl() != null ? preferences.serverUrl() : "";
                txtServerUrl.setText(serverUrl);
            }

            // Test type checkboxes are matched by their text, so stored types are turned into
            // display names before the comparison.
            Set<String> testTypes = preferences.testTypes() != null ? preferences.testTypes().stream()
                    .map(TestType::getDisplayName)
                    .collect(Collectors.toSet()) : new HashSet<>();
            applySelections(testTypeCheckboxes, testTypes);

            // API paths are matched against map keys, which are raw spec paths; stored paths the
            // current spec lacks are simply not found.
            Set<String> apiPaths = preferences.apiPaths() != null
                    ? new HashSet<>(preferences.apiPaths())
                    : new HashSet<>();
            applySelections(apiPathCheckboxes, apiPaths);

            Set<String> httpMethods = preferences.httpMethods() != null
                    ? new HashSet<>(preferences.httpMethods())
                    : new HashSet<>();
            applySelections(httpMethodCheckboxes, httpMethods);
        } catch (Exception e) {
            logger.error("Failed to apply loaded preferences to UI", e);
        }
    }

    /**
     * Gets the CATs summary file path for a specific run ID
     * 
     * @param runId The run ID of the test execution
     * @return The path to the CATs summary JSON file for that run, or null if part is not initialized, the report
     * folder is unknown or the file does not exist
     */
    private String getCatsSummaryPathForRun(String runId) {
        if (this.part == null) {
            return null;
        }
        ApiAiTestReportGenerator reportGenerator = new ApiAiTestReportGenerator(apiCollectionEntity,
                openApiSpecFilePath);
        String openApiFolder = reportGenerator.getHtmlReportFolder();
        if (openApiFolder == null) {
            return null;
        }
        String catsSummaryWithId = openApiFolder + File.separator + "tests-summary-report_" + runId + ".json";
        if (new File(catsSummaryWithId).exists()) {
            return catsSummaryWithId;
        }
        return null;
    }

    /**
     * Updates test result labels for consolidated and category results
     */
    public void updateTestResultLabels(TestResultStatistics statistics) {
        // Update overall statistics
        updateCard(lblTotalTestCases, statistics.totalTests(), totalTestsCard, statistics.totalTests(), false);
        // Each overall percentage is taken against totalTests, e.g. 8 passed of 10 shows "80.0%".
        // The total card itself is updated without a percentage.
        updateCard(lblPassedTestCases, statistics.overall().passed(), passedCard, statistics.totalTests(), true);
        updateCard(lblFailedTestCases, statistics.overall().failed(), errorsCard, statistics.totalTests(), true);
        updateCard(lblWarningsTestCases, statistics.overall().warnings(), warningsCard, statistics.totalTests(), true);

        // Update category cards
        for (TestType testType : TestType.values()) {
            // Types absent from statisticsByType are skipped, so their category cards keep
            // whatever values they showed before.
            TestResultStatistics.TestTypeStatistics typeStats = statistics.statisticsByType()
                    .get(testType);
            if (typeStats != null) {
                CategoryCardData data = categoryCards.get(testType.getDisplayName());
                if (data != null) {
                    // The category total is the sum of its three counts rather than a value from
                    // the statistics, e.g. 3 passed + 2 failed + 1 warning shows 6.
                    int total = typeStats.passed() + typeStats.failed() + typeStats.warnings();
                    updateCard(data.passed, typeStats.passed(), null, 0, false);
                    updateCard(data.warnings, typeStats.warnings(), null, 0, false);
                    updateCard(data.errors, typeStats.failed(), null, 0, false);
                    // Only the last update passes the card so it is relaid out once after all four
                    // labels have new text; category cards show no percentages.
                    updateCard(data.total, total, data.card, 0, false);
                }
            }
        }

        // A deep layout of the whole results group lets labels whose text grew get wider.
        refreshComposite(testResultsGroup);
    }

    // UI Creation Methods

    private void createMainConfigurationBox(Composite parent, boolean needsFileBrowser) {
        // The single-column layout stacks sections in call order: header, server and spec cards,
        // test configuration cards, then the Generate Test button.
        Composite mainBox = new Composite(parent, SWT.BORDER);
        mainBox.setLayout(createGridLayout(1, 10, 10, 0, 15));
        GridData mainBoxGd = new GridData(SWT.FILL, SWT.TOP, true, false);
        mainBoxGd.verticalIndent = 0;
        mainBox.setLayoutData(mainBoxGd);
        mainBox.setBackground(ColorUtil.getColor(GRAY_LIGHT_COLOR));

        createTestConfigurationHeader(mainBox);
        createServerConfigurationSection(mainBox, needsFileBrowser);
        createTestConfigurationSection(mainBox);
        createGenerateTestButton(mainBox, needsFileBrowser);
    }

    /**
     * A three-column row holds the bold title, the saved configurations drop-down and the Save
     * button.
     */
    private void createTestConfigurationHeader(Composite parent) {
        Composite headerComposite = new Composite(parent, SWT.NONE);
        headerComposite.setLayout(createGridLayout(3, 0, 0, 10, 0));
        GridData headerGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        headerGd.verticalIndent = 0;
        headerComposite.setLayoutData(headerGd);
        headerComposite.setBackground(ColorUtil.getColor(GRAY_LIGHT_COLOR));

        Label testConfigLabel = new Label(headerComposite, SWT.NONE);
        testConfigLabel.setText(LABEL_TEST_CONFIGURATION);
        setFontStyle(testConfigLabel, SWT.BOLD);
        testConfigLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        testConfigLabel.setBackground(ColorUtil.getColor(GRAY_LIGHT_COLOR));

        // Read-only, so the user can only pick from items supplied elsewhere, not type a name.
        comboConfigurations = new Combo(headerComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        GridData comboGd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        comboGd.widthHint = 200;
        comboConfigurations.setLayoutData(comboGd);

        btnSaveConfig = new Button(headerComposite, SWT.PUSH);
        btnSaveConfig.setText("Save");
        GridData btnSaveGd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        btnSaveGd.widthHint = 80;
        btnSaveConfig.setLayoutData(btnSaveGd);
        btnSaveConfig.setBackground(ColorUtil.getColor(COLOR_GREEN));
        btnSaveConfig.setForeground(ColorUtil.getColor(COLOR_WHITE));
        btnSaveConfig.setEnabled(true);
    }

    /**
     * Two columns place the server URL card beside the spec file card.
     */
    private void createServerConfigurationSection(Composite parent, boolean needsFileBrowser) {
        Composite serverConfigComposite = new Composite(parent, SWT.NONE);
        serverConfigComposite.setLayout(createGridLayout(2, 0, 0, 15, 0));
        GridData compositeGd = new GridData(SWT.FILL, SWT.TOP, true, false);
        compositeGd.minimumWidth = 600;
        serverConfigComposite.setLayoutData(compositeGd);

        createServerUrlCard(serverConfigComposite);
        createOpenApiSpecFileCard(serverConfigComposite, needsFileBrowser);
    }

    /**
     * The URL box is prefilled only when the spec yielded a non-empty server URL.
     */
    private void createServerUrlCard(Composite parent) {
        Composite serverUrlCard = createConfigCard(parent,
                LABEL_SERVER_URL, ColorUtil.getColor(COLOR_BLUE));
        Composite serverUrlContent = new Composite(serverUrlCard, SWT.NONE);
        serverUrlContent.setLayout(createGridLayout(1, 10, 10, 0, 0));
        serverUrlContent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        txtServerUrl = new Text(serverUrlContent, SWT.BORDER);
        // A width hint of -1 means none, so the box fills the card width with a fixed height.
        txtServerUrl.setLayoutData(createGridDataWithHints(-1, TEXT_HEIGHT));
        if (cachedServerUrl != null && !cachedServerUrl.isEmpty()) {
            txtServerUrl.setText(cachedServerUrl);
        }
    }

    /**
     * The content composite gets its layout from whichever branch builds it, since the two
     * branches need different column counts.
     */
    private void createOpenApiSpecFileCard(Composite parent, boolean needsFileBrowser) {
        Composite openSpecCard = createConfigCard(parent,
                LABEL_OPEN_API_SPEC_FILE_PATH, ColorUtil.getColor(COLOR_GREEN));
        Composite openSpecContent = new Composite(openSpecCard, SWT.NONE);

        if (needsFileBrowser) {
            createFileBrowserContent(openSpecContent);
        } else {
            createReadOnlyFilePathContent(openSpecContent);
        }
    }

    /**
     * Two columns place a read-only path box beside the Browse button. The Generate Test button
     * stays disabled in this mode until a file is linked and the tab rebuilt.
     */
    private void createFileBrowserContent(Composite parent) {
        parent.setLayout(createGridLayout(2, 10, 10, 5, 0));
        parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Text txtSelectedPath = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
        txtSelectedPath.setText(LABEL_NO_FILE_SELECTED);
        GridData pathGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        pathGd.heightHint = TEXT_HEIGHT;
        txtSelectedPath.setLayoutData(pathGd);

        Button btnBrowseSpec = new Button(parent, SWT.PUSH);
        btnBrowseSpec.setText(LABEL_BROWSE);
        GridData btnGd = new GridData(SWT.END, SWT.CENTER, false, false);
        btnGd.widthHint = 100;
        btnGd.heightHint = TEXT_HEIGHT;
        btnBrowseSpec.setLayoutData(btnGd);

        btnBrowseSpec.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Returns null on any cancel or failed check, in which case nothing changes. On
                // success the entity has already been saved and the whole tab is rebuilt around
                // the chosen file.
                String selectedPath = selectAndValidateOpenApiSpecForLegacy();
                if (selectedPath != null) {
                    txtSelectedPath.setText(selectedPath);
                    refreshTabWithFullUI(currentTabFolder, selectedPath);
                }
            }
        });
    }

    /**
     * Shows the path from the spec folder onward instead of the full absolute path; wrapping lets
     * long paths span lines.
     */
    private void createReadOnlyFilePathContent(Composite parent) {
        parent.setLayout(createGridLayout(1, 10, 10, 0, 0));
        parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        Text txtOpenSpecFilePath = new Text(parent, SWT.BORDER | SWT.READ_ONLY | SWT.WRAP | SWT.MULTI);
        String displayPath = getRelativePathFromOpenApiSpec(openApiSpecFilePath);
        txtOpenSpecFilePath.setText(displayPath != null ? displayPath : "");
        txtOpenSpecFilePath.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    }

    /**
     * Extracts the relative path starting from the OpenAPI specification folder
     * 
     * @param absolutePath The absolute file path
     * @return The relative path starting from the OpenAPI specification folder, the folder name joined with the file
     * name if the folder is not part of the path, an empty string for an empty path, or the original path on error
     */
    private String getRelativePathFromOpenApiSpec(String absolutePath) {
        // Null and empty input both give an empty string.
        if (absolutePath == null || absolutePath.isEmpty()) {
            return "";
        }

        try {
            String folderName = ComposerWebserviceMessageConstants.OPENAPI_SPECIFICATION_FOLDER_NAME;
            // Matches the first occurrence anywhere in the string, even inside a longer directory
            // name. Example with folder name F: "/ws/proj/F/api.yaml" gives "F/api.yaml".
            int index = absolutePath.indexOf(folderName);
            if (index != -1) {
                return absolutePath.substring(index);
            }

            // If folder name not found in the path, try to construct it
            File file = new File(absolutePath);
            return folderName + File.separator + file.getName();
        } catch (Exception e) {
            logger.error("Error extracting relative path from: " + absolutePath, e);
            return absolutePath;
        }
    }

    /**
     * Three columns place the test type, API path and HTTP method cards side by side at a 200
     * pixel height hint.
     */
    private void createTestConfigurationSection(Composite parent) {
        Composite testConfigComposite = new Composite(parent, SWT.NONE);
        testConfigComposite.setLayout(createGridLayout(3, 0, 0, 15, 0));
        GridData compositeGd = new GridData(SWT.FILL, SWT.TOP, true, false);
        compositeGd.minimumWidth = 600;
        compositeGd.heightHint = 200;
        compositeGd.verticalIndent = 10;
        testConfigComposite.setLayoutData(compositeGd);

        createTestTypeCard(testConfigComposite);
        createApiPathCard(testConfigComposite);
        createHttpMethodCard(testConfigComposite);
    }

    /**
     * One checkbox per TestType constant, in declaration order, labelled with its display name.
     */
    private void createTestTypeCard(Composite parent) {
        Composite testTypeCard = createConfigCard(parent, LABEL_TEST_TYPE, ColorUtil.getColor(COLOR_BLUE));
        Composite testTypeContent = new Composite(testTypeCard, SWT.NONE);
        testTypeContent.setLayout(createGridLayout(1, 10, 10, 0, 8));
        testTypeContent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Create checkboxes for TestType enum values
        for (TestType testType : TestType.values()) {
            Button checkbox = new Button(testTypeContent, SWT.CHECK);
            checkbox.setText(testType.getDisplayName());
            checkbox.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            checkbox.setData(testType); // Store the enum value for easy retrieval
            testTypeCheckboxes.add(checkbox);
        }
    }

    /**
     * Paths sit in their own scrolled area because their number depends on the spec. When the
     * cache is null or empty only a notice label is shown, so getSelectedApiPaths returns an empty
     * list.
     */
    private void createApiPathCard(Composite parent) {
        Composite apiPathCard = createConfigCard(parent, LABEL_API_PATH, ColorUtil.getColor(COLOR_GREEN));
        Composite apiPathContent = new Composite(apiPathCard, SWT.NONE);
        apiPathContent.setLayout(createGridLayout(1, 10, 10, 0, 0));
        apiPathContent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Create container with scrollable content
        ScrolledComposite apiPathScrollable = new ScrolledComposite(apiPathContent,
                SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        apiPathScrollable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Composite apiPathContentComposite = new Composite(apiPathScrollable, SWT.NONE);
        apiPathContentComposite.setLayout(createGridLayout(1, 5, 5, 0, 8));

        List<String> apiPaths = cachedApiPaths != null ? cachedApiPaths : new ArrayList<>();
        if (!apiPaths.isEmpty()) {
            for (String path : apiPaths) {
                Button checkbox = new Button(apiPathContentComposite, SWT.CHECK);
                // The shown label is derived from the path, e.g. "/pets/{id}" becomes "_pets_id",
                // while the map key stays the raw path.
                checkbox.setText(convertApiPathToLabel(path));
                checkbox.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                // A path listed twice replaces the earlier map entry, leaving the first checkbox
                // on screen but no longer read.
                apiPathCheckboxes.put(path, checkbox);
            }
        } else {
            Label noPathsLabel = new Label(apiPathContentComposite, SWT.WRAP);
            noPathsLabel.setText(LABEL_NO_API_PATHS_FOUND);
            noPathsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        }

        apiPathScrollable.setContent(apiPathContentComposite);
        apiPathScrollable.setExpandHorizontal(true);
        apiPathScrollable.setExpandVertical(true);
        // The minimum size is measured after all checkboxes exist, so the inner scroll bars appear
        // when the list is taller than the card.
        apiPathScrollable.setMinSize(apiPathContentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    /**
     * Unlike the path card this list is not scrolled. An empty or null cache shows a notice
     * instead of checkboxes.
     */
    private void createHttpMethodCard(Composite parent) {
        Composite httpMethodCard = createConfigCard(parent,
                LABEL_HTTP_METHOD, ColorUtil.getColor(COLOR_ORANGE));
        Composite httpMethodContent = new Composite(httpMethodCard, SWT.NONE);
        httpMethodContent.setLayout(createGridLayout(1, 10, 10, 0, 8));
        httpMethodContent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        List<String> httpMethods = cachedHttpMethods != null ? cachedHttpMethods : new ArrayList<>();

        if (!httpMethods.isEmpty()) {
            for (String method : httpMethods) {
                Button checkbox = new Button(httpMethodContent, SWT.CHECK);
                checkbox.setText(method);
                checkbox.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                // The method string is both key and text; a repeated method replaces the earlier
                // map entry.
                httpMethodCheckboxes.put(method, checkbox);
            }
        } else {
            Label noMethodsLabel = new Label(httpMethodContent, SWT.WRAP);
            noMethodsLabel.setText(LABEL_NO_HTTP_METHODS_FOUND);
            noMethodsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        }
    }

    /**
     * Right-aligned under the configuration cards in its own one-column composite.
     */
    private void createGenerateTestButton(Composite parent, boolean needsFileBrowser) {
        Composite buttonComposite = new Composite(parent, SWT.NONE);
        buttonComposite.setLayout(createGridLayout(1, 0, 0, 0, 0));

        GridData buttonGd = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        buttonGd.verticalIndent = 10;
        buttonComposite.setLayoutData(buttonGd);

        btnGenerateTest = new Button(buttonComposite, SWT.PUSH);
        btnGenerateTest.setText(LABEL_GENERATE_TEST);
        btnGenerateTest
                .setLayoutData(createGridDataWithHints(BUTTON_WIDTH, BUTTON_HEIGHT));
        btnGenerateTest.setBackground(ColorUtil.getColor(COLOR_BLUE));
        btnGenerateTest.setForeground(ColorUtil.getColor(COLOR_WHITE));

        // In file browser mode the button is disabled and greyed with a hint. Nothing here
        // re-enables it; the rebuild after a file is linked creates a fresh enabled button because
        // needsFileBrowser is then false.
        if (needsFileBrowser) {
            btnGenerateTest.setEnabled(false);
            btnGenerateTest.setBackground(ColorUtil.getColor("#B0BEC5"));
            btnGenerateTest.setForeground(ColorUtil.getColor(COLOR_WHITE));
            btnGenerateTest.setToolTipText("Please select an OpenAPI specification file first");
        }
    }

    /**
     * Sections stack in call order: history header, the hidden history configuration table,
     * overall cards, category cards and the report button.
     */
    private void createTestResultsSection(Composite parent) {
        testResultsGroup = new Composite(parent, SWT.BORDER);
        testResultsGroup.setLayout(createGridLayout(1, 10, 10, 5, 20));
        GridData resultsGd = new GridData(SWT.FILL, SWT.FILL, true, true);
        resultsGd.minimumWidth = 600;
        resultsGd.heightHint = 800;
        testResultsGroup.setLayoutData(resultsGd);
        testResultsGroup.setBackground(ColorUtil.getColor(GRAY_LIGHT_COLOR));

        createHistoryHeader(testResultsGroup);
        createHistoryConfigTable(testResultsGroup);
        createConsolidatedResultsSection(testResultsGroup);
        createCategoryResultsSection(testResultsGroup);
        createOpenReportButton(testResultsGroup);
    }

    /**
     * A three-column row holds the title, the history drop-down and the Re-Run button.
     */
    private void createHistoryHeader(Composite parent) {
        Composite titleComposite = new Composite(parent, SWT.NONE);
        titleComposite.setLayout(createGridLayout(3, 0, 0, 10, 0));
        GridData titleGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        titleGd.verticalIndent = 5;
        titleComposite.setLayoutData(titleGd);
        titleComposite.setBackground(ColorUtil.getColor(GRAY_LIGHT_COLOR));

        Label historyLabel = new Label(titleComposite, SWT.NONE);
        historyLabel.setText("Results History");
        setFontStyle(historyLabel, SWT.BOLD);
        historyLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        historyLabel.setBackground(ColorUtil.getColor(GRAY_LIGHT_COLOR));

        comboHistory = new Combo(titleComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        GridData comboGd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        comboGd.widthHint = 250;
        comboHistory.setLayoutData(comboGd);

        btnReRun = new Button(titleComposite, SWT.PUSH);
        btnReRun.setText("Re-Run");
        btnReRun.setEnabled(false);
        GridData btnReRunGd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        btnReRunGd.widthHint = 100;
        btnReRun.setLayoutData(btnReRunGd);
        btnReRun.setBackground(ColorUtil.getColor(COLOR_BLUE));
        btnReRun.setForeground(ColorUtil.getColor(COLOR_WHITE));
    }

    /**
     * The heading and table start hidden. Setting exclude as well as visibility makes GridLayout
     * reserve no space for them; show and hide methods must change both together.
     */
    private void createHistoryConfigTable(Composite parent) {
        configUsedLabel = new Label(parent, SWT.NONE);
        configUsedLabel.setText(LABEL_CONFIGURATION_USED);
        setFontStyle(configUsedLabel, SWT.BOLD);
        GridData configLabelGd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        configLabelGd.verticalIndent = 10;
        configUsedLabel.setLayoutData(configLabelGd);

        historyConfigTable = new Composite(parent, SWT.BORDER);
        historyConfigTable.setLayout(createGridLayout(2, 10, 10, 5, 5));
        GridData tableGd = new GridData(SWT.FILL, SWT.TOP, true, false);
        historyConfigTable.setLayoutData(tableGd);
        historyConfigTable.setBackground(ColorUtil.getColor(COLOR_WHITE));

        configUsedLabel.setVisible(false);
        ((GridData) configUsedLabel.getLayoutData()).exclude = true;
        historyConfigTable.setVisible(false);
        ((GridData) historyConfigTable.getLayoutData()).exclude = true;
    }

    /**
     * Four columns hold the total, passed, warnings and errors cards; all but the total card carry
     * a percentage label.
     */
    private void createConsolidatedResultsSection(Composite parent) {
        Label resultLabel = new Label(parent, SWT.NONE);
        resultLabel.setText(LABEL_RESULT);
        setFontStyle(resultLabel, SWT.BOLD);
        GridData resultLabelGd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        resultLabelGd.verticalIndent = 15;
        resultLabel.setLayoutData(resultLabelGd);

        Composite overviewComposite = new Composite(parent, SWT.NONE);
        overviewComposite.setLayout(createGridLayout(4, 0, 0, 15, 0));
        GridData compositeGd = new GridData(SWT.FILL, SWT.TOP, true, false);
        overviewComposite.setLayoutData(compositeGd);

        // Create cards and store labels for later updates
        totalTestsCard = createOverviewCard(overviewComposite, LABEL_TOTAL_TESTS, "0",
                ColorUtil.getColor(COLOR_BLUE), false);
        // Index 1 is the value label because createOverviewCard stores the title at index 0 and
        // the value at index 1.
        lblTotalTestCases = ((Label[]) totalTestsCard.getData(DATA_KEY_LABELS))[1];

        passedCard = createOverviewCard(overviewComposite, LABEL_PASSED, "0", ColorUtil.getColor(COLOR_GREEN), true);
        lblPassedTestCases = ((Label[]) passedCard.getData(DATA_KEY_LABELS))[1];

        warningsCard = createOverviewCard(overviewComposite, LABEL_WARNINGS, "0", ColorUtil.getColor(COLOR_ORANGE),
                true);
        lblWarningsTestCases = ((Label[]) warningsCard.getData(DATA_KEY_LABELS))[1];

        errorsCard = createOverviewCard(overviewComposite, LABEL_ERRORS, "0", ColorUtil.getColor(COLOR_RED), true);
        lblFailedTestCases = ((Label[]) errorsCard.getData(DATA_KEY_LABELS))[1];
    }

    /**
     * The four-column grid wraps category cards onto further rows when there are more than four
     * TestType constants.
     */
    private void createCategoryResultsSection(Composite parent) {
        Label categoryLabel = new Label(parent, SWT.NONE);
        categoryLabel.setText(LABEL_CATEGORY_WISE_TEST_RESULTS);
        setFontStyle(categoryLabel, SWT.BOLD);
        GridData labelGd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        labelGd.verticalIndent = 15;
        categoryLabel.setLayoutData(labelGd);

        Composite categoryComposite = new Composite(parent, SWT.NONE);
        categoryComposite.setLayout(createGridLayout(4, 0, 0, 15, 15));
        GridData compositeGd = new GridData(SWT.FILL, SWT.TOP, true, false);
        compositeGd.verticalIndent = 10;
        compositeGd.heightHint = 180;
        categoryComposite.setLayoutData(compositeGd);

        createCategoryCards(categoryComposite);
    }

    /**
     * Builds one card per TestType and registers it under the display name that
     * updateTestResultLabels later looks up.
     */
    private void createCategoryCards(Composite parent) {
        for (TestType testType : CATEGORIES) {
            CategoryCardData data = new CategoryCardData(testType.getDisplayName(),
                    testType.getIcon());
            data.card = createCategoryCard(parent, testType.getDisplayName(), testType.getIcon());
            createAndAssignCategoryLabels(data);
            categoryCards.put(testType.getDisplayName(), data);
        }
    }

    /**
     * Each pass adds a title label then a value label, which the card's two-column grid lays out
     * as one row. The label, colour and assignment orders must stay aligned; the total has no
     * colour so it keeps the default.
     */
    private void createAndAssignCategoryLabels(CategoryCardData data) {
        String[] labelTexts = { LABEL_PASSED, LABEL_WARNINGS, LABEL_ERRORS, LABEL_TOTAL_TESTS };
        String[] colors = { COLOR_GREEN, COLOR_ORANGE, COLOR_RED, null };
        Label[] valueLabels = new Label[4];

        for (int i = 0; i < labelTexts.length; i++) {
            Label titleLabel = new Label(data.card, SWT.NONE);
            titleLabel.setText(labelTexts[i]);

            valueLabels[i] = new Label(data.card, SWT.NONE);
            valueLabels[i].setText("0");
            GridData valueGd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
            valueGd.widthHint = 40;
            valueLabels[i].setLayoutData(valueGd);

            if (colors[i] != null) {
                valueLabels[i].setForeground(ColorUtil.getColor(colors[i]));
            }
        }

        data.passed = valueLabels[0];
        data.warnings = valueLabels[1];
        data.errors = valueLabels[2];
        data.total = valueLabels[3];
    }

    /**
     * Centred at the bottom of the results group.
     */
    private void createOpenReportButton(Composite parent) {
        btnOpenReport = new Button(parent, SWT.PUSH);
        btnOpenReport.setText(LABEL_OPEN_REPORT);
        GridData btnGd = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        btnGd.widthHint = 200;
        btnGd.heightHint = BUTTON_HEIGHT;
        btnOpenReport.setLayoutData(btnGd);
        btnOpenReport.setBackground(ColorUtil.getColor(COLOR_GREEN));
        btnOpenReport.setForeground(ColorUtil.getColor(COLOR_WHITE));

        btnOpenReport.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // A generator is built per click from the current path, so a path set by a rebuild
                // is used. With no part the run id passed is null.
                ApiAiTestReportGenerator reportGenerator = new ApiAiTestReportGenerator(apiCollectionEntity,
                        openApiSpecFilePath);
                String selectedRunId = part != null ? part.getCurrentSelectedRunId() : null;
                reportGenerator.downloadHtmlReportToUserFolder(selectedRunId);
            }
        });
    }

    // Card creation methods
    private Composite createConfigCard(Composite parent, String title, Color borderColor) {
        // The coloured left border is painted on every paint as a 4 pixel line of the card's full
        // height; width and height come from the shared card size constants.
        Composite card = new Composite(parent, SWT.BORDER);
        card.setLayout(createGridLayout(1, 0, 0, 0, 0));
        GridData cardGd = new GridData(SWT.FILL, SWT.FILL, true, true);
        cardGd.widthHint = OVERVIEW_CARD_WIDTH;
        cardGd.heightHint = CONFIG_CARD_HEIGHT;
        card.setLayoutData(cardGd);

        card.addPaintListener(e -> {
            Rectangle rect = card.getBounds();
            e.gc.setLineWidth(4);
            e.gc.setForeground(borderColor);
            e.gc.drawLine(0, 0, 0, rect.height);
        });

        Label titleLabel = new Label(card, SWT.NONE);
        titleLabel.setText(title);
        setFontStyle(titleLabel, SWT.BOLD);
        GridData titleGd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        titleGd.horizontalIndent = 10;
        titleGd.verticalIndent = 10;
        titleLabel.setLayoutData(titleGd);

        return card;
    }

    /**
     * The value label uses a 24 point bold font. When showPercentage is set, a percentage label
     * starting at "0.0%" is stored under DATA_KEY_PERCENTAGE, and the title and value labels are
     * always stored under DATA_KEY_LABELS for updates.
     */
    private Composite createOverviewCard(Composite parent, String title, String value, Color borderColor,
            boolean showPercentage) {
        Composite card = new Composite(parent, SWT.BORDER);
        card.setLayout(createGridLayout(1, 15, 15, 0, 5));
        GridData cardGd = new GridData(SWT.FILL, SWT.FILL, true, true);
        cardGd.widthHint = OVERVIEW_CARD_WIDTH;
        cardGd.heightHint = OVERVIEW_CARD_HEIGHT;
        card.setLayoutData(cardGd);

        card.addPaintListener(e -> {
            Rectangle rect = card.getBounds();
            e.gc.setLineWidth(4);
            e.gc.setForeground(borderColor);
            e.gc.drawLine(0, 0, 0, rect.height);
        });

        Label titleLabel = new Label(card, SWT.NONE);
        titleLabel.setText(title);
        setFontStyle(titleLabel, SWT.BOLD);
        GridData titleGd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        titleGd.horizontalIndent = 5;
        titleLabel.setLayoutData(titleGd);

        Label valueLabel = new Label(card, SWT.NONE);
        valueLabel.setText(value);
        valueLabel.setFont(createFont(valueLabel, 24, SWT.BOLD));
        GridData valueGd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        valueGd.horizontalIndent = 5;
        valueGd.verticalIndent = 5;
        valueLabel.setLayoutData(valueGd);

        Label percentageLabel = null;
        if (showPercentage) {
            percentageLabel = new Label(card, SWT.NONE);
            percentageLabel.setText("0.0%");
            percentageLabel.setFont(createFont(percentageLabel, 12, SWT.NORMAL));
            GridData percentageGd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
            percentageGd.horizontalIndent = 5;
            percentageGd.verticalIndent = 5;
            percentageLabel.setLayoutData(percentageGd);
            // Store percentage label in card data for later updates
            card.setData(DATA_KEY_PERCENTAGE, percentageLabel);
        }

        // Store labels in card data for later updates
        card.setData(DATA_KEY_LABELS, new Label[] { titleLabel, valueLabel });

        return card;
    }

    /**
     * Only the title row is built here, spanning both columns; createAndAssignCategoryLabels adds
     * the label and value rows afterwards.
     */
    private Composite createCategoryCard(Composite parent, String title, String icon) {
        Composite card = new Composite(parent, SWT.BORDER);
        card.setLayout(createGridLayout(2, 15, 15, 10, 8));
        GridData cardGd = new GridData(SWT.FILL, SWT.FILL, true, true);
        cardGd.widthHint = CATEGORY_CARD_WIDTH;
        cardGd.heightHint = CATEGORY_CARD_HEIGHT;
        card.setLayoutData(cardGd);

        Composite titleComposite = new Composite(card, SWT.NONE);
        titleComposite.setLayout(createGridLayout(2, 0, 0, 5, 0));
        GridData titleGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        titleGd.horizontalSpan = 2;
        titleComposite.setLayoutData(titleGd);

        Label iconLabel = new Label(titleComposite, SWT.NONE);
        iconLabel.setText(icon);
        iconLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        Label titleLabel = new Label(titleComposite, SWT.NONE);
        titleLabel.setText(title);
        setFontStyle(titleLabel, SWT.BOLD);
        titleLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));

        return card;
    }

    // Utility methods
    private GridLayout createGridLayout(int numColumns, int marginWidth, int marginHeight, int horizontalSpacing,
            int verticalSpacing) {
        // Columns are not forced to equal width, so each column sizes to its widest control.
        GridLayout layout = new GridLayout(numColumns, false);
        layout.marginWidth = marginWidth;
        layout.marginHeight = marginHeight;
        layout.horizontalSpacing = horizontalSpacing;
        layout.verticalSpacing = verticalSpacing;
        return layout;
    }

    /**
     * -1 is the sentinel for leaving a hint at its default.
     */
    private GridData createGridDataWithHints(int widthHint, int heightHint) {
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        if (widthHint != -1) {
            gd.widthHint = widthHint;
        }
        if (heightHint != -1) {
            gd.heightHint = heightHint;
        }
        return gd;
    }

    /**
     * Each call copies the control's font data, changes the style and allocates a new Font, which
     * is disposed with the control.
     */
    private void setFontStyle(Control control, int style) {
        Font font = control.getFont();
        FontData[] fontData = font.getFontData();
        for (FontData data : fontData) {
            data.setStyle(style);
        }
        Font newFont = new Font(control.getDisplay(), fontData);
        control.setFont(newFont);
        control.addDisposeListener(e -> newFont.dispose());
    }

    /**
     * A size of zero or less keeps the current height and changes only the style. The caller
     * applies the returned font; it is disposed with the control.
     */
    private Font createFont(Control control, int size, int style) {
        FontData[] fontData = control.getFont().getFontData();
        for (FontData data : fontData) {
            if (size > 0) {
                data.setHeight(size);
            }
            data.setStyle(style);
        }
        Font newFont = new Font(control.getDisplay(), fontData);
        control.addDisposeListener(e -> newFont.dispose());
        return newFont;
    }

    /**
     * Every slash becomes an underscore and braces are dropped, e.g. "/users/{userId}/orders"
     * becomes "_users_userId_orders"; null or empty input gives an empty string.
     */
    private String convertApiPathToLabel(String apiPath) {
        if (apiPath == null || apiPath.isEmpty()) {
            return "";
        }

        // Replace "/" with "_"
        String label = apiPath.replace("/", "_");

        // Remove "{" and "}"
        label = label.replace("{", "").replace("}", "");

        return label;
    }

    private List<String> getSelectedItems(List<Button> checkboxList) {
        List<String> selected = new ArrayList<>();
        for (Button checkbox : checkboxList) {
            if (checkbox.getSelection()) {
                selected.add(checkbox.getText());
            }
        }
        return selected;
    }

    /**
     * Returns keys rather than checkbox text, which is what makes API path selections come back as
     * raw spec paths.
     */
    private List<String> getSelectedItems(Map<String, Button> checkboxMap) {
        List<String> selected = new ArrayList<>();
        for (Map.Entry<String, Button> entry : checkboxMap.entrySet()) {
            if (entry.getValue().getSelection()) {
                selected.add(entry.getKey());
            }
        }
        return selected;
    }

    /**
     * Matches on checkbox text and unchecks every box whose text is not in the set; null or
     * disposed checkboxes are skipped.
     */
    private void applySelections(List<Button> checkboxList, Set<String> selectedItems) {
        for (Button checkbox : checkboxList) {
            if (checkbox == null || checkbox.isDisposed()) {
                continue;
            }
            checkbox.setSelection(selectedItems.contains(checkbox.getText()));
        }
    }

    /**
     * Same as the list version but matches on map keys, so path preferences must hold raw spec
     * paths.
     */
    private void applySelections(Map<String, Button> checkboxMap, Set<String> selectedItems) {
        for (Map.Entry<String, Button> entry : checkboxMap.entrySet()) {
            Button checkbox = entry.getValue();
            if (checkbox == null || checkbox.isDisposed()) {
                continue;
            }
            checkbox.setSelection(selectedItems.contains(entry.getKey()));
        }
    }

    /**
     * Returns without effect for a null or disposed label, which covers a view built without the
     * results section.
     */
    private void updateCard(Label label, int value, Composite card, int total, boolean showPercentage) {
        if (label == null || label.isDisposed()) {
            return;
        }

        label.setText(String.valueOf(value));

        // When total is 0 the percentage is reset to "0.0%", which avoids dividing by zero.
        // Whenever showPercentage is true, card must be non-null and must have been created with
        // showPercentage, or no percentage label is found.
        if (showPercentage) {
            Label percentageLabel = (Label) card.getData(DATA_KEY_PERCENTAGE);
            if (percentageLabel != null && !percentageLabel.isDisposed()) {
                // Example: value 3 of total 8 gives 37.5 and shows "37.5%".
                percentageLabel.setText(total > 0 ? String.format("%.1f%%", (value * 100.0) / total) : "0.0%");
            }
        }

        // The card may be null, which refreshComposite tolerates, so callers pass it only when a
        // relayout is wanted.
        refreshComposite(card);
    }

    /**
     * A deep layout recomputes sizes of all descendants so changed text fits; the null and
     * disposal checks make it a no-op otherwise.
     */
    private void refreshComposite(Composite composite) {
        if (composite != null && !composite.isDisposed()) {
            composite.layout(true, true);
            composite.redraw();
        }
    }

    // File operations
    private String selectAndValidateOpenApiSpecForLegacy() {
        // Runs each check in order and stops at the first failure with an error dialog and a null
        // result. The entity is changed and saved only after every check passes, and any
        // exception, including one from saving, is logged and shown.
        try {
            String openApiSpecFolderPath = apiCollectionEntity.getProject().getFolderLocation() + File.separator
                    + ComposerWebserviceMessageConstants.OPENAPI_SPECIFICATION_FOLDER_NAME;

            File openApiFolder = new File(openApiSpecFolderPath);
            if (!openApiFolder.exists() || !openApiFolder.isDirectory()) {
                showError(MSG_FOLDER_NOT_FOUND, MSG_FOLDER_NOT_FOUND_DETAILS);
                return null;
            }

            String selectedFilePath = openFileDialog(openApiSpecFolderPath);
            if (selectedFilePath == null) {
                return null;
            }

            File selectedFile = new File(selectedFilePath);
            // The chosen file's parent must be the spec folder itself, so a file in a subfolder of
            // it is rejected.
            if (!selectedFile.getParentFile().getAbsolutePath().equals(openApiFolder.getAbsolutePath())) {
                showError(MSG_INVALID_LOCATION, MSG_INVALID_LOCATION_DETAILS);
                return null;
            }

            String specTitle = openApiSpecParser.parseTitle(selectedFilePath);
            if (StringUtils.isBlank(specTitle)) {
                showError(MSG_INVALID_OPENAPI_FILE, MSG_INVALID_OPENAPI_FILE_DETAILS);
                return null;
            }

            // Storing the file name makes the collection non-legacy, so later tab builds skip the
            // file browser.
            apiCollectionEntity.setOpenApiSpecFileName(selectedFile.getName());
            FolderController.getInstance().saveFolder(apiCollectionEntity);

            showInfo(MSG_SUCCESS, MSG_SUCCESS_DETAILS);
            return selectedFilePath;

        } catch (Exception e) {
            logger.error("Error selecting and validating OpenAPI spec file", e);
            showError(MSG_ERROR, MSG_ERROR_DETAILS_PREFIX + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
            return null;
        }
    }

    /**
     * Opens in the spec folder with JSON and YAML filters; SWT returns null when the dialog is
     * cancelled.
     */
    private String openFileDialog(String folderPath) {
        FileDialog fileDialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
        fileDialog.setText(DIALOG_SELECT_OPENAPI_SPEC);
        fileDialog.setFilterPath(folderPath);
        fileDialog.setFilterExtensions(new String[] { "*.json", "*.yaml;*.yml" });
        fileDialog.setFilterNames(new String[] { FILTER_JSON, FILTER_YAML });
        return fileDialog.open();
    }

    private void showError(String title, String message) {
        MessageDialog.openError(Display.getDefault().getActiveShell(), title, message);
    }

    private void showInfo(String title, String message) {
        MessageDialog.openInformation(Display.getDefault().getActiveShell(), title, message);
    }

    /**
     * Order matters: set the path, refill the caches, replace the part, clear the checkbox
     * collections so old disposed buttons are not read or kept, remove the old tab, then build and
     * select the new one. categoryCards is not cleared; the rebuild overwrites each entry under
     * the same key.
     */
    private void refreshTabWithFullUI(CTabFolder tabFolder, String openApiSpecFilePath) {
        this.openApiSpecFilePath = openApiSpecFilePath;

        initializeOpenApiCache();

        part = new ApiCollectionGenerateTestPart(this, apiCollectionEntity, openApiSpecFilePath);

        testTypeCheckboxes.clear();
        apiPathCheckboxes.clear();
        httpMethodCheckboxes.clear();
        for (int i = 0; i < tabFolder.getItemCount(); i++) {
            CTabItem tab = tabFolder.getItem(i);
            if (TAB_TITLE_TEST_GENERATION.equals(tab.getText())) {
                Control tabContent = tab.getControl();
                // Disposing a CTabItem leaves its control alive, so the content is disposed
                // separately.
                tab.dispose();
                if (tabContent != null && !tabContent.isDisposed()) {
                    tabContent.dispose();
                }
                break;
            }
        }

        createTab(tabFolder);

        // The new tab was appended at the end, so the last index selects it.
        tabFolder.setSelection(tabFolder.getItemCount() - 1);

        // The button exists only when the full view was built, so listeners are registered only in
        // that case.
        if (btnGenerateTest != null && !btnGenerateTest.isDisposed()) {
            part.registerButtonListener();
        }
    }

    /**
     * True only for an OpenAPI 3.0 collection whose parent is not itself an OpenAPI 3.0
     * collection; a plain folder parent counts as root.
     */
    private boolean isRootOpenApiCollection() {
        boolean isOpenApiCollection = apiCollectionEntity.getCollectionType() == ApiCollectionEntity.CollectionType.OPENAPI_3_0;

        if (!isOpenApiCollection) {
            return false;
        }

        FolderEntity parentFolder = apiCollectionEntity.getParentFolder();
        if (parentFolder instanceof ApiCollectionEntity) {
            ApiCollectionEntity parentCollection = (ApiCollectionEntity) parentFolder;
            if (parentCollection.getCollectionType() == ApiCollectionEntity.CollectionType.OPENAPI_3_0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Shows only an italic notice, leaving every configuration and results field null.
     */
    private void createNonRootOpenApiView(CTabFolder tabFolder) {
        CTabItem tabAiTesting = new CTabItem(tabFolder, SWT.NONE);
        tabAiTesting.setText(TAB_TITLE_TEST_GENERATION);

        Composite aiTestComposite = new Composite(tabFolder, SWT.NONE);
        aiTestComposite.setLayout(createGridLayout(1, 20, 20, 0, 15));
        aiTestComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Label descLabel = new Label(aiTestComposite, SWT.WRAP);
        descLabel.setText(LABEL_AI_TEST_GENERATION_AVAILABLE_ONLY_FOR_ROOT);
        setFontStyle(descLabel, SWT.ITALIC);
        GridData descGd = new GridData(SWT.FILL, SWT.TOP, true, false);
        descGd.widthHint = 600;
        descGd.horizontalIndent = 5;
        descLabel.setLayoutData(descGd);

        tabAiTesting.setControl(aiTestComposite);
    }

    /**
     * Checks disposal both now and inside the queued task because the tab can be rebuilt or closed
     * in between. A null config hides the table instead of showing empty rows.
     */
    public void updateHistoryConfigTable(AiTestingPreferences config) {
        if (historyConfigTable == null || historyConfigTable.isDisposed()) {
            return;
        }

        Display.getDefault().asyncExec(() -> {
            if (historyConfigTable == null || historyConfigTable.isDisposed()) {
                return;
            }
            if (config == null) {
                hideHistoryConfigTable();
                return;
            }

            // Old rows are disposed first so the table does not grow with each update.
            for (Control child : historyConfigTable.getChildren()) {
                child.dispose();
            }

            // Each call adds a name and a value label, forming one row of the two-column grid.
            createConfigField(historyConfigTable, "Test type :", config.testTypes());
            createConfigField(historyConfigTable, "API Paths :", config.apiPaths());
            createConfigField(historyConfigTable, "URL :", config.serverUrl());
            createConfigField(historyConfigTable, "HTTP Methods :", config.httpMethods());

            historyConfigTable.layout(true, true);

            showHistoryConfigTable();
        });
    }

    /**
     * The name column is fixed at 120 pixels, and the value label wraps and fills the rest of the
     * row.
     */
    private void createConfigField(Composite parent, String fieldName, Object value) {
        Label fieldLabel = new Label(parent, SWT.NONE);
        fieldLabel.setText(fieldName);
        GridData labelGd = new GridData(SWT.LEFT, SWT.TOP, false, false);
        labelGd.widthHint = 120;
        fieldLabel.setLayoutData(labelGd);
        fieldLabel.setBackground(ColorUtil.getColor(COLOR_WHITE));

        Label valueLabel = new Label(parent, SWT.WRAP);

        String displayValue = formatConfigValue(value);
        valueLabel.setText(displayValue);

        GridData valueGd = new GridData(SWT.FILL, SWT.TOP, true, false);
        valueLabel.setLayoutData(valueGd);
        valueLabel.setBackground(ColorUtil.getColor(COLOR_WHITE));
    }

    /**
     * Null and empty lists show "(none)". Lists are joined with commas, using display names for
     * TestType items, e.g. two paths give "/a, /b"; other values use toString.
     */
    private String formatConfigValue(Object value) {
        if (value == null) {
            return "(none)";
        }

        if (value instanceof List<?> list) {
            if (list.isEmpty()) {
                return "(none)";
            }
            return String.join(", ",
                    list.stream()
                            .map(item -> item instanceof TestType ? ((TestType) item).getDisplayName()
                                    : item.toString())
                            .toList());
        }

        return value.toString();
    }

    /**
     * Reverses hideHistoryConfigTable by making the heading and table visible and included in
     * layout, then relaying out the results group.
     */
    public void showHistoryConfigTable() {
        if (historyConfigTable == null || historyConfigTable.isDisposed()) {
            return;
        }
        if (configUsedLabel != null && !configUsedLabel.isDisposed()) {
            configUsedLabel.setVisible(true);
            ((GridData) configUsedLabel.getLayoutData()).exclude = false;
        }
        historyConfigTable.setVisible(true);
        ((GridData) historyConfigTable.getLayoutData()).exclude = false;
        testResultsGroup.layout(true, true);
    }

    /**
     * Hides the heading and table and excludes both from layout so the results group closes the
     * gap they left.
     */
    public void hideHistoryConfigTable() {
        if (historyConfigTable == null || historyConfigTable.isDisposed()) {
            return;
        }
        if (configUsedLabel != null && !configUsedLabel.isDisposed()) {
            configUsedLabel.setVisible(false);
            ((GridData) configUsedLabel.getLayoutData()).exclude = true;
        }
        historyConfigTable.setVisible(false);
        ((GridData) historyConfigTable.getLayoutData()).exclude = true;
        testResultsGroup.layout(true, true);
    }
}
