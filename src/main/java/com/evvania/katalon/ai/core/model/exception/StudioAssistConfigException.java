/*
 * A stored AI setting could not be read or written; the loading and saving subclasses pass the
 * underlying cause up.
 */
package com.evvania.katalon.ai.core.model.exception;

public class StudioAssistConfigException extends StudioAssistBaseException {

    private static final long serialVersionUID = 1L;

    public StudioAssistConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
