package com.evvania.katalon.ai.core.retry;

import com.evvania.katalon.ai.core.model.exception.StudioAssistException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistServiceUnreachableException;

import dev.failsafe.RetryPolicy;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CancellationException;

/**
 * When a request to the model is tried again.
 */
public final class StudioAssistRetryPolicy {

    private StudioAssistRetryPolicy() {
    }

    /**
     * Agent mode: up to 2 more tries, 1 s then 2 s apart, when the service could not be reached, was busy
     * (429) or failed (5xx), or the connection broke; never after a cancel or a refusal of the request itself.
     */
    public static RetryPolicy<Object> createAgentModeRetryPolicy() {
        return RetryPolicy.builder()
                .handleIf((Throwable failure) -> isTransient(failure))
                .withBackoff(Duration.ofSeconds(1), Duration.ofSeconds(2))
                .withMaxRetries(2)
                .build();
    }

    private static boolean isTransient(Throwable failure) {
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof CancellationException) {
                return false;
            }
            if (cause instanceof StudioAssistServiceUnreachableException || cause instanceof IOException) {
                return true;
            }
            if (cause instanceof StudioAssistException error) {
                return error.getStatusCode() == 429 || error.getStatusCode() >= 500;
            }
        }
        return false;
    }
}
