/*
 * An availability error whose text the caller supplies, unlike the SSO case, which fixes its own
 * message.
 */
package com.evvania.katalon.ai.core.model.exception;

/**
 * The organization's policy turns AI off.
 */
public class StudioAssistDisabledException extends StudioAssistAvailabilityException {

    private static final long serialVersionUID = 1L;

    public StudioAssistDisabledException(String message) {
        super(message);
    }
}
