/*
 * Declares the stored session. It has save and get pairs for the tokens, user, organization,
 * licence string, identity-provider type and subdomain. It also covers the flag for the browser
 * sign-in dialog, the remember-me option and the remembered credential in Equinox secure storage.
 * saveAccount has no matching getter.
 */
package com.evvania.katalon.session.core.services;

import com.evvania.katalon.session.core.model.Account;
import com.evvania.katalon.session.core.model.AuthenticationToken;
import com.evvania.katalon.session.core.model.Organization;
import com.evvania.katalon.session.core.model.RememberMeOption;
import com.evvania.katalon.session.core.model.RememberedCredential;
import com.evvania.katalon.session.core.model.User;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

import org.eclipse.equinox.security.storage.StorageException;

/**
 * The stored session: what survives a restart, and the remembered credential in secure storage.
 */
public interface ISessionService {

    void reset();

    AuthenticationToken getAdminToken();

    /**
     * getKatOneToken and getUser declare Jackson parse exceptions, unlike getAdminToken and
     * getOrganization, so callers must handle stored text that cannot be read.
     */
    AuthenticationToken getKatOneToken() throws JsonMappingException, JsonProcessingException;

    String getIdpType();

    String getLicense();

    Organization getOrganization();

    String getSubDomain();

    User getUser() throws JsonMappingException, JsonProcessingException;

    /**
     * The object-valued savers declare Jackson's JsonProcessingException; the string savers
     * declare none.
     */
    void saveAccount(Account account) throws JsonProcessingException;

    void saveAdminToken(AuthenticationToken adminToken) throws JsonProcessingException;

    void saveKatOneToken(AuthenticationToken katOneToken) throws JsonProcessingException;

    void saveOrganization(Organization organization) throws JsonProcessingException;

    void saveUser(User user) throws JsonProcessingException;

    void saveIdpType(String idpType);

    void saveLicense(String license);

    void saveSubDomain(String subDomain);

    boolean shouldShowBrowserLoginAvailableDialog();

    void setShouldShowBrowserLoginAvailableDialog(boolean shouldDisplay);

    RememberMeOption getRememberMeOption();

    /**
     * Writing can fail in Equinox secure storage (StorageException) or on I/O.
     */
    void saveRememberedCredential(RememberedCredential credential) throws StorageException, IOException;

    /**
     * Reading can fail in secure storage or while parsing the stored value.
     */
    RememberedCredential getRememberedCredential()
            throws StorageException, JsonMappingException, JsonProcessingException;

    void clearRememberedCredential() throws IOException;
}
