package com.evvania.katalon.ai.constants;

/**
 * Messages users see when a request to an AI service fails.
 */
public class AIConstants {

    public static final String MSG_PROXY_AUTHENTICATION_REQUIRED = "The proxy requires authentication. Check the proxy settings.";

    public static final String MSG_REQUEST_TIME_OUT = ComposerGenAIConstants.MSG_REQUEST_TIME_OUT;

    public static final String MSG_SERVER_ERROR = ComposerGenAIConstants.MSG_SERVER_ERROR;

    public static final String MSG_SESSION_NOT_ACTIVE = ComposerGenAIConstants.MSG_SESSION_NOT_ACTIVE;

    private AIConstants() {
    }
}
