/*
 * Gathers the per-request headers, authentication, proxy and two timeouts into an immutable holder
 * that only the nested Builder can create. Callers chain Builder setters and call build(). Any
 * setting never set stays null.
 */
package com.evvania.katalon.network.core.model;

import com.evvania.katalon.network.core.model.config.ProxyConfig;

import java.util.Map;

/**
 * Per-request options. A null timeout leaves the client's default.
 */
public class HttpOptions {

    private final Map<String, String> headers;

    private final Authentication authentication;

    private final ProxyConfig proxy;

    private final Integer connectTimeout;

    private final Integer socketTimeout;

    /**
     * Fields are taken by reference, so the headers map is the very object handed to the builder.
     * Changing that map after build() changes these options too.
     */
    private HttpOptions(Builder builder) {
        this.headers = builder.headers;
        this.authentication = builder.authentication;
        this.proxy = builder.proxy;
        this.connectTimeout = builder.connectTimeout;
        this.socketTimeout = builder.socketTimeout;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Authentication getAuthentication() {
        return authentication;
    }

    public ProxyConfig getProxy() {
        return proxy;
    }

    public Integer getConnectTimeout() {
        return connectTimeout;
    }

    public Integer getSocketTimeout() {
        return socketTimeout;
    }

    public static class Builder {
        private Map<String, String> headers;

        private Authentication authentication;

        private ProxyConfig proxy;

        private Integer connectTimeout;

        private Integer socketTimeout;

        public Builder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder authentication(Authentication authentication) {
            this.authentication = authentication;
            return this;
        }

        public Builder proxy(ProxyConfig proxy) {
            this.proxy = proxy;
            return this;
        }

        public Builder connectTimeout(Integer connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder socketTimeout(Integer socketTimeout) {
            this.socketTimeout = socketTimeout;
            return this;
        }

        /**
         * Each call creates a new options object from the builder's current values. So one builder
         * can yield variants: set a socket timeout, build, change it, build again, and the first
         * result keeps the old value.
         */
        public HttpOptions build() {
            return new HttpOptions(this);
        }
    }
}
