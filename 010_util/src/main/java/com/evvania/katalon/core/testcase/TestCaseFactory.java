package com.evvania.katalon.core.testcase;

public class TestCaseFactory {

    public static final String TEST_CASE_ROOT_FOLDER_NAME = "Test Cases";

    private TestCaseFactory() {
    }

    /**
     * The id of a test case, "Test Cases/..."; a script may name it without the root folder.
     */
    public static String getTestCaseId(String testCaseRelativeId) {
        return testCaseRelativeId.startsWith(TEST_CASE_ROOT_FOLDER_NAME + "/") ? testCaseRelativeId
                : TEST_CASE_ROOT_FOLDER_NAME + "/" + testCaseRelativeId;
    }
}
