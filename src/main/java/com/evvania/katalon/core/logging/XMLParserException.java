package com.evvania.katalon.core.logging;

/**
 * An execution log that is well-formed XML but not a log: another root, an unknown status, a missing attribute.
 */
public class XMLParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public XMLParserException(String message) {
        super(message);
    }
}
