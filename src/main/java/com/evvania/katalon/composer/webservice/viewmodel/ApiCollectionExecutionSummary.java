package com.evvania.katalon.composer.webservice.viewmodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The summary the API fuzzer writes after a run, as far as it is read here: its test cases, how long it took
 * (milliseconds) and when it ran.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ApiCollectionExecutionSummary(List<TestCaseSummary> testCases, long executionTime, String timestamp) {

    /**
     * One test: result is success, warn or error.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record TestCaseSummary(String id, String scenario, String result, String resultDetails, String fuzzer,
            String path, String httpMethod, String expectedResult) {
    }
}
