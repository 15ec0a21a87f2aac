package com.evvania.katalon.integration.azure.constant;

/**
 * The texts this program writes into Azure DevOps.
 */
public class AzureMessagesConstants {

    public static final String MSG_COMMENT_EXECUTED_BY = "Executed by the test-automation studio's Azure DevOps integration.";

    /** {0} the test suite, {1} the execution profile, {2} the run configuration it ran with */
    public static final String MSG_COMMENT_TS_INFO_FORMAT = "Test suite: {0}, execution profile: {1}, run with: {2}";

    private AzureMessagesConstants() {
    }
}
