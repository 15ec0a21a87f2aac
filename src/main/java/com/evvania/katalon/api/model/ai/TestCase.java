package com.evvania.katalon.api.model.ai;

/**
 * A generated test case: its name and script.
 */
public class TestCase {

    private String name;

    private String code;

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
