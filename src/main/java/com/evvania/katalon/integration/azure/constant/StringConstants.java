/*
 * Fixed log texts of the Azure DevOps integration, each starting with "Azure DevOps:" so its lines
 * stand out in a shared log. Texts with numbered placeholders such as {0} take their values by
 * position when formatted, and the others are written as they are.
 */
package com.evvania.katalon.integration.azure.constant;

/**
 * The log messages of the Azure DevOps integration.
 */
public class StringConstants {

    public static final String MSG_INFO_PARAMETER_RECEIVED = "Azure DevOps: Parameters received:";

    public static final String MSG_INFO_SUBMIT_TEST_RUN_IS_DISABLED = "Azure DevOps: Submitting test runs is disabled.";

    public static final String MSG_INFO_NO_PROJECT_SELECTED = "Azure DevOps: No project is selected.";

    public static final String MSG_INFO_NO_TEST_PLAN_SELECTED = "Azure DevOps: No test plan is selected.";

    public static final String MSG_INFO_TEST_RUN_NAME_IS_EMPTY = "Azure DevOps: The test run name is empty.";

    public static final String MSG_INFO_CREATING_TEST_RUN = "Azure DevOps: Creating a test run...";

    public static final String MSG_INFO_RETRIEVING_TEST_RESULTS = "Azure DevOps: Retrieving the test results...";

    public static final String MSG_INFO_UPDATE_TEST_RESULTS = "Azure DevOps: Updating the test results...";

    public static final String MSG_INFO_COMPLETING_TEST_RUN = "Azure DevOps: Completing the test run...";

    /**
     * {0} names the release definition whose latest release is being fetched.
     */
    public static final String MSG_INFO_GETTING_LATEST_RELEASE = "Azure DevOps: Getting the latest release of release definition {0}";

    /**
     * Fits the case in which getLatestReleaseWithInProgressEnvironment finds no environment with
     * the status "inProgress" and returns null.
     */
    public static final String MSG_INFO_LATEST_RELEASE_NOT_IN_PROGRESS = "Azure DevOps: No environment of the latest release of release definition {0} is in progress.";

    /**
     * {0} names the attachment being sent to the test run.
     */
    public static final String MSG_INFO_UPLOAD_ATTACHMENT = "Azure DevOps: Uploading the attachment {0}";

    /**
     * Paired with the next message around one update of automation fields; in both, {0} names the
     * linked test case.
     */
    public static final String MSG_INFO_START_UPDATING_AZURE_TEST_CASES_FIELDS = "Azure DevOps: Updating the automation fields of the Azure test cases linked to {0}";

    public static final String MSG_INFO_UPDATED_AZURE_TEST_CASES_FIELDS = "Azure DevOps: Updated the automation fields of the Azure test cases linked to {0}";

    /**
     * {0} names the test suite whose run has no mapped test configuration.
     */
    public static final String MSG_INFO_NO_SUITABLE_TEST_CONFIGURATION = "Azure DevOps: No test configuration is mapped to the run of test suite {0}.";

    /**
     * {0} names the file that could not be turned into the Base64 text that an attachment sends as
     * its stream.
     */
    public static final String MSG_ERROR_CANNOT_ENCODE_FILE = "Azure DevOps: Cannot encode the file {0}";

    /** {0} the value, {1} the option */
    public static final String MSG_ERROR_INVALID_PARAMETER = "Azure DevOps: \"{0}\" is not a valid value of -{1}: a whole number, 0 or more, is expected.";

    /** {0} the test run's id, {1} its URL */
    public static final String MSG_INFO_CREATED_TEST_RUN = "Azure DevOps: Created test run {0} ({1})";

    /** {0} the name, {1} the id, {2} the test plan, {3} the URL */
    public static final String MSG_INFO_COMPLETED_TEST_RUN = "Azure DevOps: Completed test run \"{0}\" ({1}) of test plan {2}: {3}";

    /** {0} the ids, {1} the test plans */
    public static final String MSG_WARNING_SKIPPED_TEST_CASE_IDS = "Azure DevOps: Skipped the Azure test cases {0}: they have no test point in the test plans {1}.";

    /** {0} the Azure test case, {1} its test points */
    public static final String MSG_INFO_DUPLICATE_TEST_POINTS = "Azure DevOps: Skipped Azure test case {0}: it has several test points {1}.";

    /** {0} "(ID: n) " or nothing, {1} the error */
    public static final String MSG_ERROR_CANNOT_UPDATE_AZURE_TEST_CASE_ID_FIELDS = "Azure DevOps: Cannot update the automation fields of the Azure test case {0}: {1}";

    /** {0} the fields, {1} the Azure test case, {2} "a value in this field." or "values in these fields." */
    public static final String MSG_ERROR_CANNOT_UPDATE_AZURE_TEST_CASE_ID_DUE_TO_EXISTED_FIELDS = "Azure DevOps: Kept {0} of Azure test case {1}: it already has {2}";

    /** {0} uploaded, {1} in total, {2} skipped */
    public static final String MSG_INFO_UPLOAD_SUMMARY = "Azure DevOps: Submitted {0} of {1} test case(s); skipped {2}.";

    /**
     * Private, so the class serves only as a holder of constants and is never instantiated.
     */
    private StringConstants() {
    }
}
