package com.evvania.katalon.api.model.ai;

/**
 * The states of a test-case generation task that end its polling; its status answer names them as written here.
 */
public enum TaskStatus {
    COMPLETED, CANCELLED
}
