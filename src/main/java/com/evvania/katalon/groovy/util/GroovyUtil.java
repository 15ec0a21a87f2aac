package com.evvania.katalon.groovy.util;

import com.evvania.katalon.controller.TestCaseController;
import com.evvania.katalon.entity.testcase.TestCaseEntity;

import java.io.IOException;

/**
 * The Groovy scripts of test cases.
 */
public class GroovyUtil {

    private GroovyUtil() {
    }

    /**
     * Gives the test case the content of the script in its script folder (where the test engine reads it).
     */
    public static void loadScriptContentIntoTestCase(TestCaseEntity testCase) throws IOException {
        TestCaseEntity saved = TestCaseController.getInstance().getTestCaseByDisplayId(testCase.getIdForDisplay());
        if (saved == null) {
            throw new IOException("No test case " + testCase.getIdForDisplay() + " in the project");
        }
        testCase.setScriptContents(saved.getScriptContents());
    }
}
