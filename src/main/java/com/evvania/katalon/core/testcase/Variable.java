package com.evvania.katalon.core.testcase;

/**
 * A variable of a test case.
 */
public class Variable {

    private String name;

    public String getName() {
        return name;
    }
}
