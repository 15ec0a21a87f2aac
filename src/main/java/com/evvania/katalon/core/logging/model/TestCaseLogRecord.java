/*
 * Marks a record as a test case; it adds no fields of its own.
 */
package com.evvania.katalon.core.logging.model;

public class TestCaseLogRecord extends AbstractLogRecord {

    public TestCaseLogRecord(String id, String name) {
        super(id, name);
    }
}
