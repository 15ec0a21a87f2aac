/*
 * Holds the fields common to every execution-log record and links records into a tree. Each record
 * keeps its children in the order they were added, plus a link back to its parent that is set when
 * it is added. Properties keep the order they were put in.
 */
package com.evvania.katalon.core.logging.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractLogRecord implements ILogRecord {

    private String id;

    private String name;

    private String message;

    private TestStatus status;

    /**
     * Start and end times are epoch milliseconds, as the report writer formats them; both are 0
     * until set.
     */
    private long startTime;

    private long endTime;

    private ILogRecord parentLogRecord;

    /**
     * getChildRecords returns this list itself, not a copy.
     */
    private final List<ILogRecord> childRecords = new ArrayList<>();

    /**
     * LinkedHashMap keeps put order; putting a name again replaces its value but keeps its first
     * position.
     */
    private final Map<String, String> properties = new LinkedHashMap<>();

    protected AbstractLogRecord(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public TestStatus getStatus() {
        return status;
    }

    public void setStatus(TestStatus status) {
        this.status = status;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public ILogRecord getParentLogRecord() {
        return parentLogRecord;
    }

    @Override
    public List<ILogRecord> getChildRecords() {
        return childRecords;
    }

    /**
     * Only this method sets parentLogRecord, so a record that was never added has a null parent.
     */
    public void addChildRecord(AbstractLogRecord childRecord) {
        childRecord.parentLogRecord = this;
        childRecords.add(childRecord);
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }
}
