/*
 * Declares the calls to the sign-in server that produce and keep katOne tokens. A request is
 * built, then exchanged for a token, which can later be refreshed or revoked.
 */
package com.evvania.katalon.session.core.services;

import com.evvania.katalon.network.core.model.exception.MalformedContentException;
import com.evvania.katalon.network.core.model.exception.NetworkErrorException;
import com.evvania.katalon.network.core.model.exception.UrlInvalidException;
import com.evvania.katalon.session.core.model.AuthenticationRequest;
import com.evvania.katalon.session.core.model.AuthenticationToken;
import com.evvania.katalon.session.core.model.exception.AuthenticationException;

import java.net.URISyntaxException;

/**
 * The sign-in (OpenID Connect) server: browser sign-in, and the katOne tokens' refresh and revocation.
 */
public interface IAuthenticationService {

    AuthenticationRequest buildAuthenticationRequest() throws AuthenticationException;

    /**
     * Takes the request that buildAuthenticationRequest produced and returns the katOne token it
     * yields.
     */
    AuthenticationToken getKatOneToken(AuthenticationRequest request) throws NetworkErrorException,
            MalformedContentException, UrlInvalidException, AuthenticationException, URISyntaxException;

    /**
     * Returns the renewed token; callers keep the returned token, not the one they passed in.
     */
    AuthenticationToken refreshKatOneToken(AuthenticationToken katOneToken) throws NetworkErrorException,
            MalformedContentException, UrlInvalidException, AuthenticationException, URISyntaxException;

    /**
     * Returns nothing. Failures surface only as network, address or authentication exceptions.
     */
    void revokeKatOneToken(AuthenticationToken katOneToken)
            throws NetworkErrorException, UrlInvalidException, AuthenticationException;
}
