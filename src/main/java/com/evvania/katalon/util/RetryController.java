package com.evvania.katalon.util;

import java.util.concurrent.TimeUnit;
import java.util.function.IntPredicate;

/**
 * Runs an attempt again until it says it is done or the retries are used up, pausing between attempts. The attempt
 * keeps its last error here for the caller to check afterwards.
 */
public class RetryController {

    private int maxRetries;

    private long delay;

    private Exception lastError;

    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    /**
     * The pause between attempts, in seconds.
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    public Exception getLastError() {
        return lastError;
    }

    public void setLastError(Exception lastError) {
        this.lastError = lastError;
    }

    /**
     * Calls the attempt with 0, then with each retry's number up to the maximum, until it returns true.
     */
    public void execute(IntPredicate attempt) {
        for (int currentRetries = 0; currentRetries <= maxRetries; currentRetries++) {
            if (attempt.test(currentRetries)) {
                return;
            }
            if (currentRetries < maxRetries) {
                try {
                    TimeUnit.SECONDS.sleep(delay);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
