package com.evvania.katalon.core.logging.model;

import java.util.List;
import java.util.Map;

/**
 * A record of the execution log: a test suite, a test case or a line that a test logged.
 */
public interface ILogRecord {

    String getId();

    String getName();

    /**
     * For a test case, why it did not pass; for a logged line, its text.
     */
    String getMessage();

    TestStatus getStatus();

    long getStartTime();

    long getEndTime();

    ILogRecord getParentLogRecord();

    List<ILogRecord> getChildRecords();

    Map<String, String> getProperties();
}
