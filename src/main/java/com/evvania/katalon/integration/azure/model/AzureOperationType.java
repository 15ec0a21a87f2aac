package com.evvania.katalon.integration.azure.model;

/**
 * JSON Patch operations, named as JSON Patch writes them.
 */
public enum AzureOperationType {
    add
}
