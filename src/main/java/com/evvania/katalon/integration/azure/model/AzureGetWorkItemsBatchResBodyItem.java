package com.evvania.katalon.integration.azure.model;

import java.util.Map;

/**
 * A work item and the values of the fields asked for that it has.
 */
public class AzureGetWorkItemsBatchResBodyItem {

    private Integer id;

    private Map<String, String> fields;

    public Integer getId() {
        return id;
    }

    public Map<String, String> getFields() {
        return fields;
    }
}
