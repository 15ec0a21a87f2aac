/*
 * Builds a collapsible Azure DevOps preference section. Users edit execution-status mappings in a
 * table and test-configuration mappings in a sub-composite, and both lists are loaded from an
 * AzureSettingStore. The constructor builds the widgets first and then calls initializeData. When
 * credentials are present, initializeData fills the status table and fetches Azure test
 * configurations as suggestions for the configuration mappings. hasEditted compares the current
 * lists against the store's defaults, and saveToSettingStore writes the widgets' current inputs
 * back. Expanding or collapsing the section resizes the enclosing shell.
 */
package com.evvania.katalon.composer.integration.azure.preference.composite;

import com.evvania.katalon.composer.components.impl.control.ExpandableComposite;
import com.evvania.katalon.composer.components.impl.util.ControlUtils;
import com.evvania.katalon.composer.components.util.ComponentBuilder;
import com.evvania.katalon.composer.integration.azure.constant.StringConstants;
import com.evvania.katalon.integration.azure.exception.AzureApiException;
import com.evvania.katalon.integration.azure.model.AzureCredential;
import com.evvania.katalon.integration.azure.model.AzureProjectRef;
import com.evvania.katalon.integration.azure.model.AzureTestConfigurationsRef;
import com.evvania.katalon.integration.azure.provider.AzureIntegrationRequest;
import com.evvania.katalon.integration.azure.setting.AzureSettingStore;
import com.evvania.katalon.integration.azure.setting.ExecutionStatusMapping;
import com.evvania.katalon.integration.azure.setting.TestConfigurationMapping;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used for setting execution status and test configuration mappings for Azure DevOps
 */
public class TestArtifactsMappingComposite extends ExpandableComposite {

    /**
     * Records why a test-configuration fetch failed.
     */
    private static Logger logger = LoggerFactory.getLogger(TestArtifactsMappingComposite.class);

    /**
     * Grid wrapper around the body from createControl; it stays null until the constructor's
     * builder call returns, so expandCollapseBody and setEnabled check for null.
     */
    private Composite container;

    private AzureSettingStore settingStore;

    private StatusMappingTable statusMappingTable;

    /**
     * Last list handed to the status table; saveToSettingStore reads the table instead of this
     * field.
     */
    private List<ExecutionStatusMapping> statusMappingList;

    private List<TestConfigurationMapping> testConfigurationMappingList;

    private TestConfigurationMappingComposite testConfigurationMappingComposite;

    /**
     * Configurations offered as choices; null when the fetch was skipped or failed.
     */
    private AzureTestConfigurationsRef testConfigSuggestions;

    /**
     * Upper bound, in pixels, on the shell height set by expandCollapseBody.
     */
    private static final int LIMIT_DIALOG_SETTING_HEIGHT = 720;

    public TestArtifactsMappingComposite(Composite parent, AzureSettingStore settingStore) {
        super(parent, StringConstants.GRP_TEST_ARTIFACTS_MAPPING, 1, false, SWT.BORDER);
        this.settingStore = settingStore;
        // The widgets must exist before initializeData, which calls setInput on the status table
        // and the configuration composite.
        container = ComponentBuilder.fromGrid(createControl()).marginLeft(5).fillHorizontal().build();
        initializeData();
    }

    public void initializeData() {
        statusMappingList = settingStore.getExecutionStatusMappings();
        testConfigurationMappingList = settingStore.getTestConfigurationMappings();
        AzureCredential credential = settingStore.getCredential();
        // Stays empty when no project is stored, and is passed on as is.
        String projectId= "";
        AzureProjectRef storedProject = settingStore.getIntegratedProject();
        if( storedProject != null) {
            projectId = storedProject.getId();
        }

        // The trimmed URL and the token are concatenated, so either one being non-empty is enough;
        // with URL " " and token "" the result is "" and the status table gets no input.
        if (StringUtils.isNotEmpty(credential.getServerUrl().trim() + credential.getToken())) {
            updateTestConfigurationSuggestions(credential, projectId);
            statusMappingTable.setInput(statusMappingList);
        }
    }

    public AzureTestConfigurationsRef fetchTestConfigurations(AzureCredential credential,
            String projectId) {
        // Returns null only when the credential is null and the project id is blank together;
        // either one alone still goes to the request.
        if(credential == null && StringUtils.isBlank(projectId)) {
            return null;
        }
        
        // The empty object is replaced on success, and on an API error the method returns null
        // rather than this empty object.
        AzureTestConfigurationsRef testConfigList = new AzureTestConfigurationsRef();
        try {
            testConfigList = AzureIntegrationRequest.getAllTestConfigurations(credential, projectId);
        } catch (AzureApiException exception) {
            logger.error(StringConstants.MSG_ERROR_FETCHING_TEST_CONFIGURATIONS + "\n" + exception.getMessage());
            return null;
        }
        return testConfigList;
    }

    @Override
    public Composite createControl() {
        // The superclass supplies the body composite, and widgets are stacked in it in the order
        // created.
        Composite parent = super.createControl();

        ComponentBuilder.label(parent, SWT.NONE)
                .text(StringConstants.LBL_EXECUTION_STATUS_MAPPING)
                .font(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT))
                .build();

        ComponentBuilder.label(parent, SWT.NONE)
                .text(StringConstants.LBL_EXECUTION_STATUS_MAPPING_DESCRIPTION)
                .build();

        statusMappingTable = new StatusMappingTable(parent);

        ComponentBuilder.label(parent, SWT.NONE)
                .text(StringConstants.LBL_TEST_CONFIGURATION_MAPPING)
                .font(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT))
                .build();

        ComponentBuilder.label(parent, SWT.NONE)
                .text(StringConstants.LBL_TEST_CONFIGURATION_MAPPING_DESCRIPTION)
                .build();

        testConfigurationMappingComposite = new TestConfigurationMappingComposite(parent);
        return parent;
    }

    /**
     * Reset settings to default
     */
    public void reset(AzureCredential credential, String projectId) {
        // The status table is refreshed at once, while the default configuration list is shown
        // only after new suggestions are fetched.
        statusMappingList = settingStore.getDefaultExecutionStatusMappings();
        statusMappingTable.setInput(statusMappingList);

        testConfigurationMappingList = settingStore.getDefaultTestConfigurationMappings();
        updateTestConfigurationSuggestions(credential, projectId);
    }

    public void updateTestConfigurationSuggestions(AzureCredential credential, String projectId) {
        testConfigSuggestions = fetchTestConfigurations(credential, projectId);
        // Suggestions may be null here when the fetch was skipped or failed.
        testConfigurationMappingComposite.setInput(testConfigurationMappingList, testConfigSuggestions);
    }

    private boolean isStatusMappingDefault() {
        // A null or empty current list counts as default; otherwise only the Azure status is
        // compared, position by position, over the length of the default list.
        if (statusMappingList != null && !statusMappingList.isEmpty()) {
            List<ExecutionStatusMapping> defaultStatusMappingList = settingStore.getDefaultExecutionStatusMappings();
            for (int i = 0; i < defaultStatusMappingList.size(); i++) {
                if (!defaultStatusMappingList.get(i).getAzureStatus().equals(statusMappingList.get(i).getAzureStatus())) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    private boolean isTestConfigurationMappingDefault() {
        List<TestConfigurationMapping> defaultTestConfigList = settingStore.getDefaultTestConfigurationMappings();
        // A different number of configuration mappings means the user edited them.
        if (defaultTestConfigList.size() != testConfigurationMappingList.size()) {
            return false;
        }

        int numberOfSimilarTestConfig = 0;
        for (int indexOfDefault = 0; indexOfDefault < defaultTestConfigList.size(); indexOfDefault++) {
            TestConfigurationMapping defaultConfig = defaultTestConfigList.get(indexOfDefault);
            // Gives each default mapping the first suggested configuration id before comparing;
            // this changes the objects returned by getDefaultTestConfigurationMappings.
            if (testConfigSuggestions != null && testConfigSuggestions.getCount() > 0) {
                defaultConfig.setAzureTestConfigurationId(testConfigSuggestions.getValue()[0].getId());
            }
            for (int testConfigIndex = 0; testConfigIndex < testConfigurationMappingList.size(); testConfigIndex++) {
                TestConfigurationMapping config = testConfigurationMappingList.get(testConfigIndex);
                // Mappings are matched by their toString text and every matching pair is counted,
                // so with two defaults and two current entries, one default matching both entries
                // also yields a count of 2.
                if (defaultConfig.toString().equals(config.toString())) {
                    numberOfSimilarTestConfig += 1;
                }
            }
        }

        if (numberOfSimilarTestConfig == defaultTestConfigList.size()) {
            return true;
        }

        return false;
    }

    /**
     * The status check runs first and short-circuits the configuration check.
     */
    public boolean hasEditted() {
        if (!isStatusMappingDefault()) {
            return true;
        }
        if (!isTestConfigurationMappingDefault()) {
            return true;
        }
        return false;
    }

    /**
     * Persists what the widgets currently hold; an IOException from the store propagates to the
     * caller.
     */
    public void saveToSettingStore() throws IOException {
        settingStore.setExecutionStatusMappings(statusMappingTable.getInput());
        settingStore.setTestConfigurationMappings(testConfigurationMappingComposite.getInput());
    }

    @Override
    protected void expandCollapseBody() {
        super.expandCollapseBody();
        if (container == null) {
            return;
        }
        // syncExec runs the resize on the UI thread and blocks the caller until it finishes.
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                Composite composite = container;
                int count = 0;
                // Walks up the parent chain, at most six levels (count 1 to 6), until it finds a
                // ScrolledComposite; a scrolled composite that expands in neither direction also
                // ends the walk without resizing.
                do {
                    count++;
                    composite = composite.getParent();
                    if (composite instanceof ScrolledComposite) {
                        ScrolledComposite scrolledComposite = (ScrolledComposite) composite;
                        if (scrolledComposite.getExpandHorizontal() || scrolledComposite.getExpandVertical()) {
                            // Resets the minimum size to the content's preferred size so the
                            // scrollbars match the newly expanded or collapsed body.
                            scrolledComposite.setMinSize(scrolledComposite.getContent()
                                    .computeSize(SWT.DEFAULT, SWT.DEFAULT, true));

                            Shell shell = scrolledComposite.getShell();
                            Point defaultSize = container.getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
                            int height = shell.getClientArea().height;
                            int width = shell.getClientArea().width;
                            // A dimension smaller than the shell's preferred size becomes
                            // SWT.DEFAULT, so the shell grows to its preferred size there; a
                            // larger one is kept as a hint.
                            if (width < defaultSize.x) {
                                width = SWT.DEFAULT;
                            }
                            if (height < defaultSize.y) {
                                height = SWT.DEFAULT;
                            }
                            Point newPoint = shell.computeSize(width, height, true);

                            // The height limit is the display height minus 50, capped at 720: a
                            // 1080-pixel display gives 1030, capped to 720; a 700-pixel display
                            // gives 650.
                            int maximumHeight = shell.getDisplay().getClientArea().height - 50;
                            maximumHeight = maximumHeight > LIMIT_DIALOG_SETTING_HEIGHT ? LIMIT_DIALOG_SETTING_HEIGHT
                                            : maximumHeight;
                            // A maximized shell is left at its size.
                            if (shell.getMaximized()) {
                                return;
                            }
                            if (newPoint.y > maximumHeight) {
                                newPoint.y = maximumHeight;
                            }
                            shell.setSize(newPoint);
                            return;
                        }
                    }
                } while (!(composite instanceof ScrolledComposite) && count <= 5);
            }
        });
    }

    public boolean checkValidationBeforeSaving() {
        List<TestConfigurationMapping> testConfigList = testConfigurationMappingComposite.getInput();
        // At least one configuration mapping is required to pass.
        if (testConfigList != null && testConfigList.size() > 0) {
            return true;
        }

        // The error dialog has no parent shell and is shown before false is returned.
        MessageDialog.openError(null, StringConstants.AZURE_DEVOPS_NAME,
                StringConstants.MSG_ERROR_BEFORE_SAVING_SETTINGS + " "
                        + StringConstants.MSG_ERROR_BEFORE_SAVING_SETTINGS_TEST_CONFIGURATIONS_ARE_NULL);

        return false;
    }

    public void setEnabled(boolean isEnabled) {
        if (container != null) {
            // Enables or disables every control under the container, not only its direct children.
            ControlUtils.recursiveSetEnabled(container, isEnabled);
        }
    }
}
