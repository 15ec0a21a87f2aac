package com.evvania.katalon.composer.webservice.report;

import com.evvania.katalon.composer.webservice.constants.TestType;
import com.evvania.katalon.composer.webservice.viewmodel.TestResultStatistics;
import com.evvania.katalon.composer.webservice.viewmodel.TestResultStatistics.TestTypeStatistics;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.EnumMap;
import java.util.Map;

/**
 * Reads back the statistics of a run as statistics_result.json keeps them: the overall counts under
 * "consolidatedResult" (passedTests, failedTests, warningsTests) and the counts of each test type under its key
 * (passed, failed, warnings).
 */
public class CatsReportParser {

    private static final Map<TestType, String> TYPE_KEYS = Map.of(TestType.POSITIVE, "positive", TestType.NEGATIVE,
            "negative", TestType.SECURITY, "security", TestType.EDGE_CASE, "edgeCase");

    /**
     * @return the statistics; null when the node holds no overall counts
     */
    public TestResultStatistics parseTestResultStatistics(JsonNode statisticsNode) {
        if (statisticsNode == null || !statisticsNode.path("consolidatedResult").isObject()) {
            return null;
        }
        JsonNode overallNode = statisticsNode.get("consolidatedResult");
        TestTypeStatistics overall = new TestTypeStatistics(overallNode.path("passedTests").asInt(),
                overallNode.path("failedTests").asInt(), overallNode.path("warningsTests").asInt());
        Map<TestType, TestTypeStatistics> statisticsByType = new EnumMap<>(TestType.class);
        for (TestType type : TestType.values()) {
            JsonNode typeNode = statisticsNode.get(TYPE_KEYS.get(type));
            if (typeNode != null && typeNode.isObject()) {
                statisticsByType.put(type, new TestTypeStatistics(typeNode.path("passed").asInt(),
                        typeNode.path("failed").asInt(), typeNode.path("warnings").asInt()));
            }
        }
        // the total is not stored: every test passed, failed or warned
        return new TestResultStatistics(overall.passed() + overall.failed() + overall.warnings(), overall,
                statisticsByType);
    }
}
