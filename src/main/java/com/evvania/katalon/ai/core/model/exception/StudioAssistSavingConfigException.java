/*
 * Writing a stored setting failed; the required cause argument carries the error that stopped the
 * write.
 */
package com.evvania.katalon.ai.core.model.exception;

public class StudioAssistSavingConfigException extends StudioAssistConfigException {

    private static final long serialVersionUID = 1L;

    public StudioAssistSavingConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
