/*
 * Retry settings filled through the nested Builder. The Builder writes straight into one instance
 * and hands that same instance out from build(). The listeners receive Failsafe events typed on
 * Object, so they see results as Object whatever R is.
 */
package com.evvania.katalon.network.core.model;

import dev.failsafe.event.EventListener;
import dev.failsafe.event.ExecutionAttemptedEvent;
import dev.failsafe.event.ExecutionCompletedEvent;

import java.time.Duration;

/**
 * How a call is retried: on or off, the whole retry window, the delay between attempts and its jitter, and the
 * listeners told of each failed attempt, each retry and the end of the window. Listeners default to doing nothing.
 */
public class RetryOptions<R> {

    /**
     * Retry is on by default; options stop retrying only after an explicit enableRetry(false).
     */
    private boolean enableRetry = true;

    /**
     * The three durations stay null until set, and what null means is left to the code that
     * consumes these options.
     */
    private Duration retryMaxDuration;

    private Duration retryInterval;

    private Duration retryMaxJitter;

    /**
     * The listener defaults are empty lambdas, so consumers can call them without null checks,
     * unless a caller passes null to the builder.
     */
    private EventListener<ExecutionAttemptedEvent<Object>> onFailedAttemptListener = e -> {
    };

    private EventListener<ExecutionCompletedEvent<Object>> onRetriesExceededListener = e -> {
    };

    private EventListener<ExecutionAttemptedEvent<Object>> onRetryListener = e -> {
    };

    public boolean isEnableRetry() {
        return enableRetry;
    }

    public Duration getRetryMaxDuration() {
        return retryMaxDuration;
    }

    public Duration getRetryInterval() {
        return retryInterval;
    }

    public Duration getRetryMaxJitter() {
        return retryMaxJitter;
    }

    public EventListener<ExecutionAttemptedEvent<Object>> getOnFailedAttemptListener() {
        return onFailedAttemptListener;
    }

    public EventListener<ExecutionCompletedEvent<Object>> getOnRetriesExceededListener() {
        return onRetriesExceededListener;
    }

    public EventListener<ExecutionAttemptedEvent<Object>> getOnRetryListener() {
        return onRetryListener;
    }

    public static class Builder<R> {
        private final RetryOptions<R> options = new RetryOptions<>();

        public Builder<R> enableRetry(boolean enableRetry) {
            options.enableRetry = enableRetry;
            return this;
        }

        public Builder<R> retryMaxDuration(Duration retryMaxDuration) {
            options.retryMaxDuration = retryMaxDuration;
            return this;
        }

        public Builder<R> retryInterval(Duration retryInterval) {
            options.retryInterval = retryInterval;
            return this;
        }

        public Builder<R> retryMaxJitter(Duration retryMaxJitter) {
            options.retryMaxJitter = retryMaxJitter;
            return this;
        }

        public Builder<R> onFailedAttempt(EventListener<ExecutionAttemptedEvent<Object>> listener) {
            options.onFailedAttemptListener = listener;
            return this;
        }

        public Builder<R> onRetriesExceeded(EventListener<ExecutionCompletedEvent<Object>> listener) {
            options.onRetriesExceededListener = listener;
            return this;
        }

        public Builder<R> onRetry(EventListener<ExecutionAttemptedEvent<Object>> listener) {
            options.onRetryListener = listener;
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy. A setter called after build() changes
         * options already handed out, and two build() calls return the same object.
         */
        public RetryOptions<R> build() {
            return options;
        }
    }
}
