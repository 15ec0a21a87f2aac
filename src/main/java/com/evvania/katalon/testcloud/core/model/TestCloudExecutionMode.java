package com.evvania.katalon.testcloud.core.model;

/**
 * How a cloud session is had: QUEUE waits for a free node instead of failing at once.
 */
public enum TestCloudExecutionMode {
    QUEUE
}
