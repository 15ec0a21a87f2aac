package com.evvania.katalon.core.testcase;

/**
 * A variable of a test case with the value it was bound to in a run, as the execution log reports it.
 */
public class VariableReport extends Variable {

    private String value;

    public String getValue() {
        return value;
    }
}
