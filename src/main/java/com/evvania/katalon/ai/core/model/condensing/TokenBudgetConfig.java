package com.evvania.katalon.ai.core.model.condensing;

/**
 * The token budget of condensing: history is condensed once it fills more than the high-water mark of the
 * context window (derived as max output tokens times the multiplier when the config gives no window); the
 * first pair and the last recentPairsToKeep pairs stay.
 */
public class TokenBudgetConfig {

    private final double highWaterMark = 0.8;

    private final int recentPairsToKeep = 4;

    private final double contextWindowMultiplier = 8;

    private final Double summarizationTemperature = 0.2;

    private final long condensationTimeoutSeconds = 30;

    public double getHighWaterMark() {
        return highWaterMark;
    }

    public int getRecentPairsToKeep() {
        return recentPairsToKeep;
    }

    public double getContextWindowMultiplier() {
        return contextWindowMultiplier;
    }

    public Double getSummarizationTemperature() {
        return summarizationTemperature;
    }

    public long getCondensationTimeoutSeconds() {
        return condensationTimeoutSeconds;
    }
}
