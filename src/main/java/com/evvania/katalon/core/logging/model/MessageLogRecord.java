package com.evvania.katalon.core.logging.model;

/**
 * A line that a test case logged while it ran.
 */
public class MessageLogRecord extends AbstractLogRecord {

    public MessageLogRecord(String message, long time) {
        super(null, message);
        setMessage(message);
        setStartTime(time);
        setEndTime(time);
    }
}
