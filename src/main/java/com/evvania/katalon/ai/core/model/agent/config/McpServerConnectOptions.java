/*
 * Immutable connection options made only through the nested builder: the builder gathers the two
 * values and build() copies them into a new instance whose fields cannot change afterwards.
 */
package com.evvania.katalon.ai.core.model.agent.config;

/**
 * How to connect: drop an existing connection first, and give up after a time (0: no limit).
 */
public class McpServerConnectOptions {

    private final boolean forceReconnect;

    private final long connectTimeoutSeconds;

    /**
     * Private, so every instance comes from Builder.build().
     */
    private McpServerConnectOptions(boolean forceReconnect, long connectTimeoutSeconds) {
        this.forceReconnect = forceReconnect;
        this.connectTimeoutSeconds = connectTimeoutSeconds;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isForceReconnect() {
        return forceReconnect;
    }

    public long getConnectTimeoutSeconds() {
        return connectTimeoutSeconds;
    }

    public static class Builder {
        /**
         * Unset builder fields keep Java's defaults, false and 0, so builder().build() asks for no
         * forced reconnect and no time limit; each build() call returns a new instance with the
         * builder's current values.
         */
        private boolean forceReconnect;

        private long connectTimeoutSeconds;

        public Builder forceReconnect(boolean forceReconnect) {
            this.forceReconnect = forceReconnect;
            return this;
        }

        public Builder connectTimeoutSeconds(long connectTimeoutSeconds) {
            this.connectTimeoutSeconds = connectTimeoutSeconds;
            return this;
        }

        public McpServerConnectOptions build() {
            return new McpServerConnectOptions(forceReconnect, connectTimeoutSeconds);
        }
    }
}
