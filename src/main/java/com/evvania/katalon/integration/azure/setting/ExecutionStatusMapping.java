package com.evvania.katalon.integration.azure.setting;

/**
 * The Azure outcome a test case status is submitted as, e.g. FAILED as "Failed".
 */
public class ExecutionStatusMapping {

    private final String katalonStatus;

    private String azureStatus;

    public ExecutionStatusMapping(String katalonStatus, String azureStatus) {
        this.katalonStatus = katalonStatus;
        this.azureStatus = azureStatus;
    }

    public String getKatalonStatus() {
        return katalonStatus;
    }

    public String getAzureStatus() {
        return azureStatus;
    }

    public void setAzureStatus(String azureStatus) {
        this.azureStatus = azureStatus;
    }
}
