/*
 * Built from a message only, so its status code is 0; the agent retry policy retries only its
 * unreachable subclass.
 */
package com.evvania.katalon.ai.core.model.exception;

/**
 * The model's service cannot be reached.
 */
public class StudioAssistLlmApiNoInternetException extends StudioAssistException {

    private static final long serialVersionUID = 1L;

    public StudioAssistLlmApiNoInternetException(String message) {
        super(message);
    }
}
