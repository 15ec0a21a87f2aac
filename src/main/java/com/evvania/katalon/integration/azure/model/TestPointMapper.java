/*
 * Pairs one Azure test point with the log record of the executed test case, so that the record's
 * result can be written for that point; both are fixed at construction.
 */
package com.evvania.katalon.integration.azure.model;

import com.evvania.katalon.core.logging.model.TestCaseLogRecord;

/**
 * A test point and the run test case whose result it takes.
 */
public class TestPointMapper {

    private final AzureTestPoint testPoint;

    private final TestCaseLogRecord testCaseLogRecord;

    public TestPointMapper(AzureTestPoint testPoint, TestCaseLogRecord testCaseLogRecord) {
        this.testPoint = testPoint;
        this.testCaseLogRecord = testCaseLogRecord;
    }

    public AzureTestPoint getTestPoint() {
        return testPoint;
    }

    public TestCaseLogRecord getTestCaseLogRecord() {
        return testCaseLogRecord;
    }
}
