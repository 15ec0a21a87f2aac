/*
 * Hands out the session manager's session and, for the AI and admin-managed settings, fetches the
 * organization settings from the test-management server. Each policy getter makes its own GET with
 * the admin token as bearer, so two getters mean two requests and nothing is kept between calls. A
 * missing organization or token, a non-200 answer, or an HTTP or URI error all end in null. The
 * getters then turn that null into a default AI policy or a null settings object.
 */
package com.evvania.katalon.session.services;

import com.evvania.katalon.discovery.core.model.ServerType;
import com.evvania.katalon.discovery.core.services.IDiscoveryManager;
import com.evvania.katalon.logging.LogUtil;
import com.evvania.katalon.network.core.model.BearerAuthentication;
import com.evvania.katalon.network.core.model.HttpOptions;
import com.evvania.katalon.network.core.model.HttpResponse;
import com.evvania.katalon.network.core.model.exception.HttpException;
import com.evvania.katalon.network.core.services.IHttpClient;
import com.evvania.katalon.session.core.model.AdministrationManagedKsSetting;
import com.evvania.katalon.session.core.model.AiConfigPolicy;
import com.evvania.katalon.session.core.model.AuthenticationToken;
import com.evvania.katalon.session.core.model.Organization;
import com.evvania.katalon.session.core.model.OrganizationSetting;
import com.evvania.katalon.session.core.model.Session;
import com.evvania.katalon.session.core.services.ISessionController;
import com.evvania.katalon.session.core.services.ISessionManager;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * The session of the session manager, and the policies of its organization as the test-management server's
 * organization settings give them, asked for on each call. Without a signed-in organization, or when the
 * server cannot be asked, no policy is set (AI enabled, settings left to the studio).
 */
@Creatable
@Singleton
public class SessionController implements ISessionController {

    @Inject
    private ISessionManager sessionManager;

    @Inject
    private IDiscoveryManager discoveryManager;

    @Inject
    private IHttpClient httpClient;

    @Override
    public Session getSession() {
        // Passes straight through to the session manager without any request.
        return sessionManager.getSession();
    }

    @Override
    public AiConfigPolicy getAiConfigPolicy() {
        OrganizationSetting setting = getOrganizationSetting();
        // A missing setting and a missing policy both give a fresh default AiConfigPolicy, so this
        // getter never returns null.
        return setting != null && setting.getAiConfigPolicy() != null ? setting.getAiConfigPolicy()
                : new AiConfigPolicy();
    }

    @Override
    public AdministrationManagedKsSetting getAdministrationManagedKsSetting() {
        OrganizationSetting setting = getOrganizationSetting();
        // Unlike the AI policy, this can be null: when there is no organization, the request
        // fails, or the settings lack that part.
        return setting != null ? setting.getAdministrationManagedKsSetting() : null;
    }

    private OrganizationSetting getOrganizationSetting() {
        Organization organization = sessionManager.getOrganization();
        AuthenticationToken adminToken = sessionManager.getAdminToken();
        // Both are needed: the organization id goes in the query and the admin token's access
        // token signs the request.
        if (organization == null || adminToken == null) {
            return null;
        }
        // Falls back to the discovery server when no test-management URL is known.
        String serverUrl = StringUtils.defaultIfBlank(discoveryManager.getServerUrl(ServerType.TESTOPS),
                discoveryManager.getDiscoveryServerUrl());
        try {
            // For organization id 42, this asks
            // ".../api/v1/organizations/setting?organizationId=42" with a bearer header carrying
            // the admin access token.
            HttpResponse response = httpClient.get(
                    new URIBuilder(StringUtils.removeEnd(serverUrl, "/") + "/api/v1/organizations/setting")
                            .addParameter("organizationId", String.valueOf(organization.getId())).build(),
                    new HttpOptions.Builder().authentication(new BearerAuthentication(adminToken.getAccessToken()))
                            .build());
            // Any status but 200 is logged together with the body and treated as no setting.
            if (response.getStatusCode() != 200) {
                LogUtil.logError("Organization settings: " + response.getStatusCode() + " " + response.getBody());
                return null;
            }
            return response.json(OrganizationSetting.class);
        } catch (HttpException | URISyntaxException e) {
            // The error is logged and swallowed, so callers see the same null as when there is no
            // organization.
            LogUtil.logError(e, "Cannot read the organization settings");
            return null;
        }
    }
}
