// Stands in for the maker's OAuth client service (com.katalon.network.oauth.core.services.IOAuthService).
package com.katalon.network.oauth.core.services;

import com.katalon.network.oauth.core.model.AuthorizationRequest;
import com.katalon.network.oauth.core.model.exception.OAuthException;
import com.nimbusds.oauth2.sdk.as.AuthorizationServerMetadata;
import com.nimbusds.oauth2.sdk.client.ClientInformation;
import com.nimbusds.oauth2.sdk.client.ClientMetadata;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Tokens;

import java.net.URI;

/**
 * An OAuth 2 client: server metadata discovery, dynamic client registration, the authorization code flow with
 * PKCE, and token refresh.
 */
public interface IOAuthService {

    AuthorizationServerMetadata getAuthServerMetadata(String baseUrl) throws OAuthException;

    ClientInformation registerClient(ClientMetadata clientMetadata, AuthorizationServerMetadata serverMetadata)
            throws OAuthException;

    AuthorizationRequest setupRequest(ClientInformation client, URI callbackUri,
            AuthorizationServerMetadata serverMetadata);

    Tokens generateToken(String authorizationCode, AuthorizationRequest request,
            AuthorizationServerMetadata serverMetadata) throws OAuthException;

    Tokens refreshToken(RefreshToken refreshToken, ClientInformation client,
            AuthorizationServerMetadata serverMetadata) throws OAuthException;
}
