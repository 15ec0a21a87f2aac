// Stands in for the maker's OAuth client service, on the served nimbus OAuth 2 SDK.
package com.katalon.network.oauth.core.services;

import com.katalon.network.oauth.core.model.AuthorizationRequest;
import com.katalon.network.oauth.core.model.exception.OAuthException;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.as.AuthorizationServerMetadata;
import com.nimbusds.oauth2.sdk.client.ClientInformation;
import com.nimbusds.oauth2.sdk.client.ClientInformationResponse;
import com.nimbusds.oauth2.sdk.client.ClientMetadata;
import com.nimbusds.oauth2.sdk.client.ClientRegistrationErrorResponse;
import com.nimbusds.oauth2.sdk.client.ClientRegistrationRequest;
import com.nimbusds.oauth2.sdk.client.ClientRegistrationResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Tokens;

import java.io.IOException;
import java.net.URI;

/**
 * An OAuth 2 public client: metadata by RFC 8414 (/.well-known/oauth-authorization-server of the base URL),
 * registration by RFC 7591, authorization code with PKCE S256, refresh.
 */
public class OAuthService implements IOAuthService {

    @Override
    public AuthorizationServerMetadata getAuthServerMetadata(String baseUrl) throws OAuthException {
        try {
            return AuthorizationServerMetadata.resolve(new Issuer(baseUrl));
        } catch (GeneralException | IOException e) {
            throw new OAuthException("No authorization server metadata at " + baseUrl + ": " + e.getMessage(), e);
        }
    }

    @Override
    public ClientInformation registerClient(ClientMetadata clientMetadata, AuthorizationServerMetadata serverMetadata)
            throws OAuthException {
        if (serverMetadata == null || serverMetadata.getRegistrationEndpointURI() == null) {
            throw new OAuthException("The authorization server offers no client registration");
        }
        try {
            ClientRegistrationResponse response = ClientRegistrationResponse.parse(new ClientRegistrationRequest(
                    serverMetadata.getRegistrationEndpointURI(), clientMetadata, null).toHTTPRequest().send());
            if (!response.indicatesSuccess()) {
                throw error("Client registration", ((ClientRegistrationErrorResponse) response).getErrorObject());
            }
            return ((ClientInformationResponse) response).getClientInformation();
        } catch (ParseException | IOException e) {
            throw new OAuthException("Client registration failed: " + e.getMessage(), e);
        }
    }

    @Override
    public AuthorizationRequest setupRequest(ClientInformation client, URI callbackUri,
            AuthorizationServerMetadata serverMetadata) {
        CodeVerifier verifier = new CodeVerifier();
        State state = new State();
        URI uri = new com.nimbusds.oauth2.sdk.AuthorizationRequest.Builder(ResponseType.CODE, client.getID())
                .endpointURI(serverMetadata.getAuthorizationEndpointURI())
                .redirectionURI(callbackUri)
                .state(state)
                .codeChallenge(verifier, CodeChallengeMethod.S256)
                .build()
                .toURI();
        return new AuthorizationRequest(uri, state.getValue(), verifier.getValue(), client.getID().getValue(),
                callbackUri);
    }

    @Override
    public Tokens generateToken(String authorizationCode, AuthorizationRequest request,
            AuthorizationServerMetadata serverMetadata) throws OAuthException {
        if (request == null) {
            throw new OAuthException("No authorization request for the code");
        }
        return token(serverMetadata, new ClientID(request.getClientId()), new AuthorizationCodeGrant(
                new AuthorizationCode(authorizationCode), request.getRedirectUri(),
                new CodeVerifier(request.getCodeVerifier())));
    }

    @Override
    public Tokens refreshToken(RefreshToken refreshToken, ClientInformation client,
            AuthorizationServerMetadata serverMetadata) throws OAuthException {
        return token(serverMetadata, client.getID(), new RefreshTokenGrant(refreshToken));
    }

    private static Tokens token(AuthorizationServerMetadata serverMetadata, ClientID clientId,
            AuthorizationGrant grant) throws OAuthException {
        try {
            TokenResponse response = TokenResponse.parse(
                    new TokenRequest(serverMetadata.getTokenEndpointURI(), clientId, grant).toHTTPRequest().send());
            if (!response.indicatesSuccess()) {
                throw error("Token request", response.toErrorResponse().getErrorObject());
            }
            return response.toSuccessResponse().getTokens();
        } catch (ParseException | IOException e) {
            throw new OAuthException("Token request failed: " + e.getMessage(), e);
        }
    }

    private static OAuthException error(String what, ErrorObject error) {
        return new OAuthException(what + " refused: " + error.getCode()
                + (error.getDescription() != null ? " (" + error.getDescription() + ")" : ""));
    }
}
