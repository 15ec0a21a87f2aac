package com.evvania.katalon.integration.azure.model;

import com.evvania.katalon.constants.HttpMethod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request of a batch of work item updates: the method, the work item's URI, the headers and the JSON Patch
 * operations.
 */
public class AzureUpdateWorkItemsBatchReqBodyItem {

    private transient String workItemId;

    private HttpMethod method;

    private String uri;

    private Map<String, String> headers;

    private List<AzureOperation> body;

    public static Builder builder() {
        return new Builder();
    }

    public String getWorkItemId() {
        return workItemId;
    }

    /**
     * Keeps the operations by a key, so that one can be taken out before the request is built.
     */
    public static class Builder {

        private final AzureUpdateWorkItemsBatchReqBodyItem item = new AzureUpdateWorkItemsBatchReqBodyItem();

        private final Map<String, AzureOperation> operations = new LinkedHashMap<>();

        public Builder workItemId(String workItemId) {
            item.workItemId = workItemId;
            return this;
        }

        public Builder method(HttpMethod method) {
            item.method = method;
            return this;
        }

        public Builder uri(String uri) {
            item.uri = uri;
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            item.headers = headers;
            return this;
        }

        public Builder addBodyOperation(String key, AzureOperation operation) {
            operations.put(key, operation);
            return this;
        }

        public Builder removeBodyOperation(String key) {
            operations.remove(key);
            return this;
        }

        public AzureUpdateWorkItemsBatchReqBodyItem build() {
            item.body = new ArrayList<>(operations.values());
            return item;
        }
    }
}
