/*
 * Declares the session's whole life. Sign-in or activation happens in one of several ways, each
 * returning the resulting Session. The session's tokens, user information, organization and
 * account can then be read. Tokens can be renewed and a stored session restored. Licence and token
 * checks run on schedules with start and end calls. The session ends with logout, deactivation or
 * a reset.
 */
package com.evvania.katalon.session.core.services;

import com.evvania.katalon.session.core.model.Account;
import com.evvania.katalon.session.core.model.AuthenticationRequest;
import com.evvania.katalon.session.core.model.AuthenticationToken;
import com.evvania.katalon.session.core.model.LicenseType;
import com.evvania.katalon.session.core.model.Organization;
import com.evvania.katalon.session.core.model.RememberedCredential;
import com.evvania.katalon.session.core.model.Session;
import com.evvania.katalon.session.core.model.SessionExpireSchedule;
import com.evvania.katalon.session.core.model.UserInfo;
import com.evvania.katalon.session.core.model.exception.SessionException;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

/**
 * Sign-in, licence activation and the life of the session.
 */
public interface ISessionManager {

    /**
     * Returns a Session for the given API key and organization. The activate methods below are
     * separate entry points.
     */
    Session authenticateWithApiKey(String apiKey, Long organizationId) throws SessionException;

    Session activateOffline(String activationCode) throws SessionException;

    Session activateWithApiKey(String apiKey, Long organizationId) throws SessionException;

    Session activateWithAuthenticationRequest(AuthenticationRequest request) throws SessionException;

    Session activateWithEngineAmiMachine() throws SessionException;

    Session activateWithPassword(String username, String password) throws SessionException;

    boolean checkTestingOfflineLicense(File testingFile) throws SessionException;

    void logout() throws SessionException;

    void deactivate() throws SessionException;

    void deactivateWithApiKey(String apiKey, Long organizationId) throws SessionException;

    List<Organization> getOrganizationsOfSelectedAccount();

    Session getSession();

    UserInfo getUserInfo();

    /**
     * Takes an explicit server and admin token, unlike the no-argument getUserInfo, which returns
     * the session's current value.
     */
    UserInfo getUserInfo(String serverUrl, AuthenticationToken adminToken) throws SessionException;

    AuthenticationToken getAdminToken();

    AuthenticationToken getKatOneToken();

    Organization getOrganization();

    Account getAccount();

    void reactivation() throws SessionException;

    void renewTokens() throws SessionException;

    Session restoreSession() throws SessionException;

    void setOrganization(Organization organization) throws SessionException;

    /**
     * Produces the AuthenticationRequest that activateWithAuthenticationRequest takes.
     */
    AuthenticationRequest setupAuthenticationRequest() throws SessionException;

    /**
     * Starts a scheduled licence check with separate handlers for expiry and renewal;
     * endScheduleCheckingLicense stops it.
     */
    void startScheduleCheckingLicense(Runnable expiredHandler, Runnable renewHandler);

    /**
     * The expiration handler receives a SessionExpireSchedule carrying the reason and message;
     * endScheduleCheckingToken stops the check.
     */
    void startScheduleCheckingToken(Consumer<SessionExpireSchedule> expirationHandler, Runnable renewHandler);

    void endScheduleCheckingLicense();

    void endScheduleCheckingToken();

    boolean isActivated();

    Date getExpirationOnline(String licenseFeature) throws SessionException;

    boolean shouldShowBrowserLoginAvailableDialog();

    void toggleShowBrowserLoginAvailableDialog(boolean shouldDisplay);

    void resetSession();

    /**
     * Paired with clearLastExpireReason.
     */
    SessionExpireSchedule.Reason getLastExpireReason();

    void clearLastExpireReason();

    LicenseType getLicenseType();

    /**
     * RememberedCredential is abstract; RememberedApiKey is the one subtype in this package.
     */
    RememberedCredential getRememberedCredential();

    void clearRememberedCredential();
}
