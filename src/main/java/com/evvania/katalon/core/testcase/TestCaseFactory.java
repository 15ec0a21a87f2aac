package com.evvania.katalon.core.testcase;

import static com.evvania.katalon.controller.FolderController.TEST_CASE_ROOT_FOLDER_NAME;

public class TestCaseFactory {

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
