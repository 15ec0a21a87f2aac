package com.evvania.katalon.entity.integration;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What an entity is linked to in another product: the product's name and the link's properties, e.g.
 * "azure.testcase.ids".
 */
public class IntegratedEntity {

    private String productName;

    private Map<String, String> properties = new LinkedHashMap<>();

    public String getProductName() {
        return productName;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
