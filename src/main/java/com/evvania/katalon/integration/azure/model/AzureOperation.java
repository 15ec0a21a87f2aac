package com.evvania.katalon.integration.azure.model;

/**
 * A JSON Patch operation on a work item, e.g. add a field's value.
 */
public class AzureOperation {

    private final AzureOperationType op;

    private final String path;

    private final String value;

    public AzureOperation(AzureOperationType op, String path, String value) {
        this.op = op;
        this.path = path;
        this.value = value;
    }
}
