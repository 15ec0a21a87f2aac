package com.evvania.katalon.integration.azure.model;

import java.util.List;

/**
 * Asks for the given fields of work items.
 */
public class AzureGetWorkItemsBatchReqBody {

    private final List<Integer> ids;

    private final List<String> fields;

    public AzureGetWorkItemsBatchReqBody(List<Integer> ids, List<String> fields) {
        this.ids = ids;
        this.fields = fields;
    }
}
