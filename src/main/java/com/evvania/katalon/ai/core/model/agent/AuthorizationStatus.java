package com.evvania.katalon.ai.core.model.agent;

/**
 * Where a server's OAuth authorization stands; UNSUPPORTED when its authorization server lacks what the flow
 * needs.
 */
public enum AuthorizationStatus {
    UNAUTHORIZED, PROCESSING, AUTHORIZED, ERROR, UNSUPPORTED
}
