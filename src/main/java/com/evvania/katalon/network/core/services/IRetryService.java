package com.evvania.katalon.network.core.services;

import com.evvania.katalon.network.core.model.RetryOptions;

import dev.failsafe.function.CheckedRunnable;

/**
 * Runs an action, retrying it while it fails with the given exception type.
 */
public interface IRetryService {

    <T> void invoke(Class<? extends Throwable> exceptionType, CheckedRunnable runnable, RetryOptions<?> options)
            throws Throwable;
}
