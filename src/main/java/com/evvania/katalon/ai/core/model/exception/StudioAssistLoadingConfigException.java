/*
 * Reading a stored setting failed; the required cause argument carries the error that stopped the
 * read.
 */
package com.evvania.katalon.ai.core.model.exception;

public class StudioAssistLoadingConfigException extends StudioAssistConfigException {

    private static final long serialVersionUID = 1L;

    public StudioAssistLoadingConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
