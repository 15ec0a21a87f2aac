package com.evvania.katalon.composer.webservice.viewmodel;

/**
 * One run of the history: when it ran, with which configuration, its statistics and report files.
 */
public record TestResultRun(String runId, String timestamp, long executionTime, AiTestingPreferences configuration,
        TestResultStatistics statistics, TestResultRun.ReportPaths reportPaths) {

    public record ReportPaths(String catsSummaryJson, String aiAnalysis) {
    }
}
