// Stands in for the maker's OAuth authorization request (com.katalon.network.oauth.core.model.AuthorizationRequest).
package com.katalon.network.oauth.core.model;

import java.net.URI;

/**
 * An authorization code request with PKCE: the URL the browser opens, and what the token request needs once
 * the callback brings the code back (state, code verifier, client and redirect URI).
 */
public class AuthorizationRequest {

    private final URI uri;

    private final String state;

    private final String codeVerifier;

    private final String clientId;

    private final URI redirectUri;

    private String agentProfileName;

    public AuthorizationRequest(URI uri, String state, String codeVerifier, String clientId, URI redirectUri) {
        this.uri = uri;
        this.state = state;
        this.codeVerifier = codeVerifier;
        this.clientId = clientId;
        this.redirectUri = redirectUri;
    }

    /** The authorization endpoint's URL with the request's parameters, for the browser. */
    public URI getUri() {
        return uri;
    }

    public String getState() {
        return state;
    }

    public String getCodeVerifier() {
        return codeVerifier;
    }

    public String getClientId() {
        return clientId;
    }

    public URI getRedirectUri() {
        return redirectUri;
    }

    public void setAgentProfileName(String agentProfileName) {
        this.agentProfileName = agentProfileName;
    }
}
