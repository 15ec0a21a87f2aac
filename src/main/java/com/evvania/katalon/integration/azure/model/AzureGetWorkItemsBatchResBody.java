package com.evvania.katalon.integration.azure.model;

import java.util.List;

/**
 * The work items asked for, with the fields they have.
 */
public class AzureGetWorkItemsBatchResBody {

    private List<AzureGetWorkItemsBatchResBodyItem> value;

    public List<AzureGetWorkItemsBatchResBodyItem> getValue() {
        return value;
    }
}
