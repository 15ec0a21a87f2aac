package com.evvania.katalon.core.logging.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The run of a test suite collection: the suites it ran, each with its own report folder under the collection's.
 */
public class TestSuiteCollectionLogRecord {

    private final String id;

    private final String reportFolder;

    private final List<TestSuiteLogRecord> testSuiteRecords = new ArrayList<>();

    public TestSuiteCollectionLogRecord(String id, String reportFolder) {
        this.id = id;
        this.reportFolder = reportFolder;
    }

    public String getId() {
        return id;
    }

    public String getReportFolder() {
        return reportFolder;
    }

    public List<TestSuiteLogRecord> getTestSuiteRecords() {
        return testSuiteRecords;
    }
}
