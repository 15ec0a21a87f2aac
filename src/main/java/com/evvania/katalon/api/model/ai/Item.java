/*
 * One element of TestCaseGenerationResult's items, wrapping a single generated test case.
 */
package com.evvania.katalon.api.model.ai;

public class Item {

    private TestCase testCase;

    public TestCase getTestCase() {
        return testCase;
    }
}
