package com.evvania.katalon.testops.core.model;

/**
 * The result of a test run, sent to the server to update an execution's result.
 */
public class AnalyticsTestRun {
}
