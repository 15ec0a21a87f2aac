package com.evvania.katalon.testops.core.model;

/**
 * A usage-tracking activity sent to the test-management server.
 */
public class AnalyticsTracking {
}
