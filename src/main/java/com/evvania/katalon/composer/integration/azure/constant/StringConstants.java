package com.evvania.katalon.composer.integration.azure.constant;

/**
 * The texts of the Azure DevOps settings.
 */
public class StringConstants {

    public static final String AZURE_DEVOPS_NAME = "Azure DevOps";

    public static final String GRP_TEST_ARTIFACTS_MAPPING = "Test artifacts mapping";

    public static final String LBL_EXECUTION_STATUS_MAPPING = "Execution status mapping";

    public static final String LBL_EXECUTION_STATUS_MAPPING_DESCRIPTION = "The outcome each test case status is submitted as.";

    public static final String LBL_TEST_CONFIGURATION_MAPPING = "Test configuration mapping";

    public static final String LBL_TEST_CONFIGURATION_MAPPING_DESCRIPTION = "The Azure test configuration the runs of each run configuration are submitted for (\"All\": every run configuration).";

    public static final String COL_STATUS = "Test status";

    public static final String COL_AZURE_OUTCOME = "Azure outcome";

    public static final String COL_RUN_CONFIGURATION = "Run configuration";

    public static final String COL_AZURE_TEST_CONFIGURATION = "Azure test configuration";

    public static final String BTN_ADD = "Add";

    public static final String BTN_REMOVE = "Remove";

    public static final String MSG_ERROR_FETCHING_TEST_CONFIGURATIONS = "Cannot get the test configurations of the Azure DevOps project.";

    public static final String MSG_ERROR_BEFORE_SAVING_SETTINGS = "The settings cannot be saved.";

    public static final String MSG_ERROR_BEFORE_SAVING_SETTINGS_TEST_CONFIGURATIONS_ARE_NULL = "Map at least one run configuration to a test configuration.";

    private StringConstants() {
    }
}
