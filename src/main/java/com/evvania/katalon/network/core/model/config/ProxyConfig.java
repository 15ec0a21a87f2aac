package com.evvania.katalon.network.core.model.config;

/**
 * A manual proxy: host and port, optional credentials, and the hosts that bypass it ("|"-separated, "*" as a
 * wildcard, as in the JVM's nonProxyHosts).
 */
public class ProxyConfig {

    private final String host;

    private final int port;

    private final String username;

    private final String password;

    private final String exceptionList;

    public ProxyConfig(String host, int port, String username, String password, String exceptionList) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.exceptionList = exceptionList;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getExceptionList() {
        return exceptionList;
    }
}
