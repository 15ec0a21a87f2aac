package com.evvania.katalon.core.logging.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class TestSuiteLogRecord extends AbstractLogRecord {

    public static final String HOST_NAME_PROPERTY = "hostName";

    public static final String AZURE_BUILD_DEFINITION_ID_PROPERTY = "azureBuildDefinitionId";

    public static final String AZURE_RELEASE_DEFINITION_ID_PROPERTY = "azureReleaseDefinitionId";

    private final String logFolder;

    public TestSuiteLogRecord(String id, String name, String logFolder) {
        super(id, name);
        this.logFolder = logFolder;
    }

    /**
     * The report folder that holds the suite's execution log.
     */
    public String getLogFolder() {
        return logFolder;
    }

    public String getHostName() {
        return getProperties().get(HOST_NAME_PROPERTY);
    }

    public String getAzurebBuildDefinitionId() {
        return getProperties().get(AZURE_BUILD_DEFINITION_ID_PROPERTY);
    }

    public String getAzurebReleaseDefinitionId() {
        return getProperties().get(AZURE_RELEASE_DEFINITION_ID_PROPERTY);
    }

    /**
     * The last result of each test case, in the order the test cases first ran: a test case that ran again (a
     * retry) counts once, with its last result.
     */
    public ILogRecord[] filterFinalTestCasesResult() {
        Map<String, ILogRecord> finalResults = new LinkedHashMap<>();
        for (ILogRecord childRecord : getChildRecords()) {
            if (childRecord instanceof TestCaseLogRecord) {
                finalResults.put(childRecord.getId(), childRecord);
            }
        }
        return finalResults.values().toArray(new ILogRecord[0]);
    }

    /**
     * How many final test case results have the given status.
     */
    public int getTotalTestCasesWithStatus(TestStatus.TestStatusValue statusValue) {
        int total = 0;
        for (ILogRecord testCase : filterFinalTestCasesResult()) {
            if (testCase.getStatus().getStatusValue() == statusValue) {
                total++;
            }
        }
        return total;
    }
}
