package com.evvania.katalon.core.helper;

import com.evvania.katalon.core.logging.model.ILogRecord;

/**
 * Reads the properties the execution log gives its records.
 */
public class LogRecordHelper {

    private LogRecordHelper() {
    }

    /**
     * The record's property; null when it has none of that name.
     */
    public static String getProperty(ILogRecord logRecord, String name) {
        return logRecord.getProperties().get(name);
    }
}
