/*
 * One page of generated test cases, fetched by offset and limit.
 */
package com.evvania.katalon.api.model.ai;

public class TestCaseGenerationResult {

    private Item[] items;

    public Item[] getItems() {
        return items;
    }
}
