package com.evvania.katalon.composer.webservice.report;

import com.evvania.katalon.composer.webservice.constants.TestType;
import com.evvania.katalon.composer.webservice.viewmodel.ApiCollectionExecutionSummary;
import com.evvania.katalon.composer.webservice.viewmodel.ApiCollectionExecutionSummary.TestCaseSummary;
import com.evvania.katalon.composer.webservice.viewmodel.TestResultStatistics;
import com.evvania.katalon.composer.webservice.viewmodel.TestResultStatistics.TestTypeStatistics;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Counts the tests of a fuzzer summary: a test whose result is success passed, error failed, warn warned. Each
 * test counts for the type of the fuzzer that made it; every type is listed, with zeros when none of its tests
 * ran.
 */
public class TestResultStatisticsCalculator {

    /**
     * @return the statistics; null when the summary holds no test list
     */
    public TestResultStatistics calculateStatistics(ApiCollectionExecutionSummary executionSummary) {
        if (executionSummary == null || executionSummary.testCases() == null) {
            return null;
        }
        List<TestCaseSummary> testCases = executionSummary.testCases();
        Map<TestType, TestTypeStatistics> statisticsByType = new EnumMap<>(TestType.class);
        for (TestType type : TestType.values()) {
            statisticsByType.put(type, count(testCases.stream()
                    .filter(testCase -> TestType.fromFuzzer(testCase.fuzzer()) == type).toList()));
        }
        return new TestResultStatistics(testCases.size(), count(testCases), statisticsByType);
    }

    private static TestTypeStatistics count(List<TestCaseSummary> testCases) {
        int passed = 0;
        int failed = 0;
        int warnings = 0;
        for (TestCaseSummary testCase : testCases) {
            String result = String.valueOf(testCase.result());
            if (result.equalsIgnoreCase("success")) {
                passed++;
            } else if (result.equalsIgnoreCase("warn")) {
                warnings++;
            } else {
                failed++;
            }
        }
        return new TestTypeStatistics(passed, failed, warnings);
    }
}
