package com.evvania.katalon.session.core.model;

/**
 * A browser sign-in in progress: the page to open, where the browser is sent back, and the PKCE verifier and state
 * that tie the answer to this request.
 */
public class AuthenticationRequest {

    private final String authorizationUrl;

    private final String redirectUri;

    private final String state;

    private final String codeVerifier;

    private String idpType;

    private String subdomain;

    private String actionContext;

    public AuthenticationRequest(String authorizationUrl, String redirectUri, String state, String codeVerifier) {
        this.authorizationUrl = authorizationUrl;
        this.redirectUri = redirectUri;
        this.state = state;
        this.codeVerifier = codeVerifier;
    }

    public String getAuthorizationUrl() {
        return authorizationUrl;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getState() {
        return state;
    }

    public String getCodeVerifier() {
        return codeVerifier;
    }

    public String getIdpType() {
        return idpType;
    }

    public String getSubdomain() {
        return subdomain;
    }

    public String getActionContext() {
        return actionContext;
    }
}
