/*
 * The base of the errors saying the AI cannot be used now, whether for a missing SSO login or a
 * policy.
 */
package com.evvania.katalon.ai.core.model.exception;

public class StudioAssistAvailabilityException extends StudioAssistBaseException {

    private static final long serialVersionUID = 1L;

    public StudioAssistAvailabilityException(String message) {
        super(message);
    }
}
