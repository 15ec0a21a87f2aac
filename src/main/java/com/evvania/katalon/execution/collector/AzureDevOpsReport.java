package com.evvania.katalon.execution.collector;

import com.evvania.katalon.core.logging.model.TestCaseLogRecord;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What the Azure DevOps integration did for a run, for usage tracking: whether it was on, whether a test run was
 * made, how many results were made and how many test cases are linked to Azure test cases.
 */
public class AzureDevOpsReport {

    private boolean integrationEnabled;

    private boolean testRunCreated;

    private int adoCreatedTestResultCount;

    private final Set<String> integratedTestCases = new LinkedHashSet<>();

    public boolean isIntegrationEnabled() {
        return integrationEnabled;
    }

    public void setIntegrationEnabled(boolean integrationEnabled) {
        this.integrationEnabled = integrationEnabled;
    }

    public boolean isTestRunCreated() {
        return testRunCreated;
    }

    public void setTestRunCreated(boolean testRunCreated) {
        this.testRunCreated = testRunCreated;
    }

    public int getAdoCreatedTestResultCount() {
        return adoCreatedTestResultCount;
    }

    public void setAdoCreatedTestResultCount(int adoCreatedTestResultCount) {
        this.adoCreatedTestResultCount = adoCreatedTestResultCount;
    }

    /**
     * Counts a test case once, however often it is added.
     */
    public void addIntegratedTestCase(TestCaseLogRecord testCaseLogRecord) {
        integratedTestCases.add(testCaseLogRecord.getId());
    }

    public int getAdoIntegratedTestCaseCount() {
        return integratedTestCases.size();
    }
}
