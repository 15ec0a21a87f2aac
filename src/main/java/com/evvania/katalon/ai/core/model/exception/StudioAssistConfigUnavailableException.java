/*
 * The platform's AI needs a single sign-on login; the no-argument constructor fixes the message,
 * which names both ways out: signing in with SSO or setting an API key.
 */
package com.evvania.katalon.ai.core.model.exception;

/**
 * The platform's AI needs a single sign-on login.
 */
public class StudioAssistConfigUnavailableException extends StudioAssistAvailabilityException {

    private static final long serialVersionUID = 1L;

    public StudioAssistConfigUnavailableException() {
        super("The platform's AI is available only after signing in with single sign-on. Sign in with SSO or set your own API key.");
    }
}
