/*
 * A mutable bean for the built-in server's settings and its last start outcome. The port starts at
 * DEFAULT_PORT, the token starts empty rather than null, and authentication is off until set. Both
 * error fields start null.
 */
package com.evvania.katalon.ai.core.model.config;

/**
 * The studio's own MCP server: its port on 127.0.0.1, whether clients need its token, and why it last failed
 * to start (none when it started).
 */
public class McpServerConfiguration {

    public static final int DEFAULT_PORT = 47123;

    /**
     * Four kinds of start failure; errorDetail holds any further text.
     */
    public enum ErrorType {
        PORT_IN_USED, DISABLED_SERVER, UNABLE_TO_START, GENERAL_ERROR
    }

    private int port = DEFAULT_PORT;

    private boolean authenticationEnabled;

    private String token = "";

    private ErrorType errorType;

    private String errorDetail;

    public int getPort() {
        return port;
    }

    /**
     * Takes any int; no range check is made here.
     */
    public void setPort(int port) {
        this.port = port;
    }

    public boolean isAuthenticationEnabled() {
        return authenticationEnabled;
    }

    public void setAuthenticationEnabled(boolean authenticationEnabled) {
        this.authenticationEnabled = authenticationEnabled;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    /**
     * The type and the detail are set independently, so clearing an error takes both setters.
     */
    public void setErrorType(ErrorType errorType) {
        this.errorType = errorType;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }
}
