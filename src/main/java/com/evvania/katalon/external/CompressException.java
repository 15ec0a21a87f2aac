/*
 * Checked exception that the compression flow throws on failure, built from either a message or a
 * wrapped exception.
 */
package com.evvania.katalon.external;

public class CompressException extends Exception {

    public CompressException(String message) {
        super(message);
    }

    public CompressException(Exception ex) {
        super(ex);
    }

}
