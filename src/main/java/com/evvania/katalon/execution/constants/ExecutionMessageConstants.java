/*
 * Holds the console runner's user-facing texts: missing or invalid arguments, licence activation,
 * report export and upload failures. Texts with numbered slots such as {0} and {1} must have
 * values filled in by the caller before they are shown.
 */
package com.evvania.katalon.execution.constants;

public class ExecutionMessageConstants {

    /**
     * Private so the class is never instantiated; it only holds constants.
     */
    private ExecutionMessageConstants() {
    }

    public static final String ACTIVATE_MOVE_TO_KATALONC = "The console mode runs only when the console launcher "
            + "starts it. Start the console launcher of the installation instead.";

    public static final String ACTIVATE_MISSING_API_KEY = "Missing -apiKey: the API key to activate the licence of "
            + "this run with";

    /**
     * The single slot follows the colon and carries what the activation answered.
     */
    public static final String ACTIVATE_REFUSED = "The licence was not activated, so nothing runs: {0}";

    public static final String CONSOLE_MISSING_PROJECT = "Missing -projectPath: the path of the project folder or file";

    /**
     * The slot takes the path that was given as the project.
     */
    public static final String CONSOLE_INVALID_PROJECT = "No project at {0}: a project is a folder with a project "
            + "file (*.prj)";

    public static final String CONSOLE_MISSING_TEST_SUITE = "Missing -testSuitePath: the test suite to run, e.g. "
            + "\"Test Suites/Smoke\"";

    public static final String CONSOLE_INVALID_TEST_SUITE = "No test suite {0} in the project";

    public static final String CONSOLE_MISSING_REPORT = "Missing -reportFolder: the report folder to export, under "
            + "the project";

    public static final String CONSOLE_INVALID_REPORT = "No execution log in {0} nor in its folders";

    public static final String CONSOLE_INVALID_PROPERTIES_FILE = "Cannot read the arguments file {0}";

    public static final String CONSOLE_INVALID_OPTION = "Invalid console argument: {0}";

    /**
     * The slot takes the -browserType value that no contributor id matched.
     */
    public static final String CONSOLE_UNKNOWN_BROWSER_TYPE = "No run configuration for -browserType={0}";

    /**
     * Two slots: {0} goes before the word report and {1} after the colon.
     */
    public static final String CONSOLE_REPORT_EXPORTED = "{0} report: {1}";

    public static final String CONSOLE_INTEGRATION_FAILED = "Cannot upload the results of {0}";
}
