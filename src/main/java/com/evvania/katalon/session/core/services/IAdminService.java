/*
 * Declares the calls to the admin server, which AdminService carries out over HTTP. Callers first
 * get an admin token from one of the getAdminToken overloads. They then pass it into the
 * user-information, API-key and expiration calls. Activation and release instead take an
 * ActivationRequest that carries its own admin token.
 */
package com.evvania.katalon.session.core.services;

import com.evvania.katalon.network.core.model.exception.HttpException;
import com.evvania.katalon.network.core.model.exception.MalformedContentException;
import com.evvania.katalon.network.core.model.exception.NetworkErrorException;
import com.evvania.katalon.network.core.model.exception.UrlInvalidException;
import com.evvania.katalon.session.core.model.ActivationRequest;
import com.evvania.katalon.session.core.model.AuthenticationToken;
import com.evvania.katalon.session.core.model.LicenseResource;
import com.evvania.katalon.session.core.model.Organization;
import com.evvania.katalon.session.core.model.UserInfo;
import com.evvania.katalon.session.core.model.exception.AuthenticationException;
import com.evvania.katalon.session.core.model.exception.LicenseException;

import java.net.URISyntaxException;
import java.util.Date;
import java.util.List;

/**
 * The admin server: admin tokens, the user's information, API keys and licences.
 */
public interface IAdminService {

    /**
     * AdminService sends the key as the password with an empty username; a blank key fails with
     * AuthenticationException before any request.
     */
    AuthenticationToken getAdminToken(String apiKey) throws NetworkErrorException, MalformedContentException,
            UrlInvalidException, AuthenticationException, URISyntaxException;

    /**
     * Uses the discovered admin server. A 400 or 401 reply becomes AuthenticationException; any
     * other non-2xx reply becomes NetworkErrorException.
     */
    AuthenticationToken getAdminToken(String username, String password) throws NetworkErrorException,
            MalformedContentException, UrlInvalidException, AuthenticationException, URISyntaxException;

    /**
     * The same as the two-argument form, but it uses the given server address instead of the
     * discovered one.
     */
    AuthenticationToken getAdminToken(String serverUrl, String username, String password)
            throws NetworkErrorException, MalformedContentException, UrlInvalidException, AuthenticationException,
            URISyntaxException;

    /**
     * Exchanges a katOne token for an admin token. A null token or a blank access token fails with
     * AuthenticationException before any request is sent.
     */
    AuthenticationToken getAdminToken(AuthenticationToken katOneToken) throws NetworkErrorException,
            MalformedContentException, UrlInvalidException, AuthenticationException, URISyntaxException;

    /**
     * A 401 reply raises AuthenticationException, so callers can tell a rejected token apart from
     * other failures; other non-2xx replies are NetworkErrorException.
     */
    UserInfo getUserInfo(AuthenticationToken adminToken)
            throws HttpException, URISyntaxException, AuthenticationException;

    /**
     * Unlike the one-argument form, every non-2xx reply here, including 401, surfaces as
     * NetworkErrorException.
     */
    UserInfo getUserInfo(String serverUrl, AuthenticationToken adminToken)
            throws NetworkErrorException, MalformedContentException, UrlInvalidException, URISyntaxException;

    /**
     * The organizations the user of the token belongs to.
     */
    List<Organization> getOrganizations(String serverUrl, AuthenticationToken adminToken) throws HttpException;

    /**
     * Uses the discovered admin server with the token as the bearer; the API key is read from the
     * first element of the returned array.
     */
    String fetchApiKey(AuthenticationToken adminToken) throws HttpException, URISyntaxException;

    /**
     * Whether the admin server answers its information (JSON) request.
     */
    boolean testAdminConnection() throws HttpException, URISyntaxException;

    /**
     * Every failure, a refusal or a broken request, surfaces as LicenseException, so callers catch
     * one type.
     */
    LicenseResource activate(ActivationRequest request) throws LicenseException;

    /**
     * Only the reply's status is checked; the body is ignored.
     */
    void releaseLicense(ActivationRequest request) throws NetworkErrorException, UrlInvalidException;

    /**
     * Returns null when the server gives no expiration date. A null feature leaves the feature
     * filter out of the query.
     */
    Date getExpirationOnline(AuthenticationToken adminToken, Long organizationId, String feature)
            throws URISyntaxException, NetworkErrorException, MalformedContentException;
}
