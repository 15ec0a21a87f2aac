package com.evvania.katalon.integration.azure.model;

import java.util.List;

/**
 * The answers to a batch of work item updates, in the order of the requests.
 */
public class AzureUpdateWorkItemsBatchResBody {

    private int count;

    private List<AzureUpdateWorkItemsBatchResBodyItem> value;

    public int getCount() {
        return count;
    }

    public List<AzureUpdateWorkItemsBatchResBodyItem> getValue() {
        return value;
    }
}
