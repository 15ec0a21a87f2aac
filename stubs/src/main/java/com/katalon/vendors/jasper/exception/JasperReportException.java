/*
 * Stand-in for the maker's report library (not served): the failure of a PDF export.
 */
package com.katalon.vendors.jasper.exception;

public class JasperReportException extends Exception {

    private static final long serialVersionUID = 1L;

    public JasperReportException(Throwable cause) {
        super(cause);
    }
}
