package com.evvania.katalon.integration.azure.setting;

import com.evvania.katalon.core.logging.model.TestCaseLogRecord;

import java.util.List;

/**
 * Gives a test case's status its Azure outcome by the user's status mapping.
 */
public class ExecutionStatusHelper {

    private final List<ExecutionStatusMapping> mappings;

    public ExecutionStatusHelper(List<ExecutionStatusMapping> mappings) {
        this.mappings = mappings;
    }

    /**
     * The outcome the status of the test case is mapped to; null when it has no status or no mapping.
     */
    public String getAzureStatus(TestCaseLogRecord testCaseLogRecord) {
        if (testCaseLogRecord.getStatus() == null) {
            return null;
        }
        String status = testCaseLogRecord.getStatus().getStatusValue().name();
        return mappings.stream().filter(mapping -> status.equalsIgnoreCase(mapping.getKatalonStatus()))
                .map(ExecutionStatusMapping::getAzureStatus).findFirst().orElse(null);
    }
}
