package com.evvania.katalon.integration.azure.model;

/**
 * The answer to one work item update: its status code and body (JSON text).
 */
public class AzureUpdateWorkItemsBatchResBodyItem {

    private int code;

    private String body;

    public int getCode() {
        return code;
    }

    public String getBody() {
        return body;
    }
}
