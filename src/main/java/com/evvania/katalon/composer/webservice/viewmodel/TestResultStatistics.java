package com.evvania.katalon.composer.webservice.viewmodel;

import com.evvania.katalon.composer.webservice.constants.TestType;

import java.util.Map;

/**
 * The counts of a run, overall and by test type.
 */
public record TestResultStatistics(int totalTests, TestTypeStatistics overall,
        Map<TestType, TestTypeStatistics> statisticsByType) {

    public record TestTypeStatistics(int passed, int failed, int warnings) {
    }
}
