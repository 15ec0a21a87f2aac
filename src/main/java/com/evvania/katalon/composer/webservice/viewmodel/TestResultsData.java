package com.evvania.katalon.composer.webservice.viewmodel;

import java.util.List;

/**
 * The run history of a collection, newest first.
 */
public record TestResultsData(String latestRunId, List<TestResultRun> runs) {
}
