package com.evvania.katalon.composer.webservice.viewmodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The summary the API fuzzer writes after a run: its test cases and counts, how long it took (milliseconds) and
 * when it ran.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ApiCollectionExecutionSummary(List<TestCaseSummary> testCases, int totalTests, int success,
        int warnings, int errors, long executionTime, String timestamp) {

    /**
     * One test: result is success, warn or error.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record TestCaseSummary(String id, String scenario, String result, String resultDetails, String fuzzer,
            String path, String httpMethod, String expectedResult) {
    }
}
