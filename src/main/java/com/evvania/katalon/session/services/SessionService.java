/*
 * Keeps the signed-in session's data in a properties file under the user's application folder, and
 * keeps remember-me credentials in Equinox secure storage. The account, tokens, organization and
 * user are stored as JSON strings under fixed keys, written with Jackson and parsed again on each
 * read. The properties are loaded once on first use and cached in sessionProperties. Every save
 * method changes that cache and rewrites the whole file at once. Passing null to a save method
 * removes the key instead of storing an empty value. The remember-me option itself is kept in the
 * application properties, not in the session file.
 */
package com.evvania.katalon.session.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.evvania.katalon.application.utils.ApplicationInfo;
import com.evvania.katalon.session.core.model.Account;
import com.evvania.katalon.session.core.model.AuthenticationToken;
import com.evvania.katalon.session.core.model.Organization;
import com.evvania.katalon.session.core.model.RememberMeOption;
import com.evvania.katalon.session.core.model.RememberedApiKey;
import com.evvania.katalon.session.core.model.RememberedCredential;
import com.evvania.katalon.session.core.model.User;
import com.evvania.katalon.session.core.services.ISessionService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class SessionService implements ISessionService {

    /**
     * All path fields are computed once per instance, at construction, from the environment and
     * system properties at that moment.
     */
    public final String USER_HOME_DIR = System.getProperty("user.home");

    public final String KATALON_HOME_ENV_NAME = "KATALON_HOME";

    /**
     * The environment variable takes precedence whenever it is set; otherwise the user's home
     * directory is the base.
     */
    public final String KATALON_HOME_DIR = System.getenv(KATALON_HOME_ENV_NAME) != null
            ? System.getenv(KATALON_HOME_ENV_NAME)
            : USER_HOME_DIR;

    /**
     * For a home of /home/u and the variable unset, this is /home/u plus the separator plus the
     * folder name, and the session file adds one more separator and session.properties.
     */
    public final String KATALON_USER_DIR_LOCATION = KATALON_HOME_DIR + File.separator + ".katalon";

    public final String KATALON_SESSION_INFO_FILE_LOCATION = KATALON_USER_DIR_LOCATION + File.separator
            + "session.properties";

    private final Logger logger = LoggerFactory.getLogger(SessionService.class);

    /**
     * JavaTimeModule lets java.time fields in the models be read and written; unknown JSON
     * properties are ignored, so stored JSON carrying fields the models lack still reads.
     */
    private ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Cache of the loaded file; null means either not loaded yet or the last load failed, and
     * getSessionProperties then tries again.
     */
    private Properties sessionProperties;
    
    @Override
    public void reset() {
        // The set is loaded before clearing and then written back, so the file on disk is emptied
        // too; if loading fails, nothing is written and the file keeps its contents.
        sessionProperties = getSessionProperties();
        if (Objects.nonNull(sessionProperties)) {
            sessionProperties.clear();
        }
        saveSessionProperties();
    }

    public Account getAccount() throws JsonMappingException, JsonProcessingException {
        String json = getSessionProperty("account");
        if (StringUtils.isNotBlank(json)) {
            // Bad JSON reaches the caller as an exception here, while getAdminToken logs and
            // returns null, and getOrganization returns null without logging.
            return objectMapper.readValue(json, Account.class);
        }
        return null;
    }

    @Override
    public AuthenticationToken getAdminToken() {
        String json = getSessionProperty("adminToken");
        if (StringUtils.isNotBlank(json)) {
            try {
                return objectMapper.readValue(json, AuthenticationToken.class);
            } catch (JsonProcessingException e) {
                logger.error("Failed to get admin token from session properties!", e);
            }
        }
        return null;
    }

    @Override
    public String getIdpType() {
        // A missing or blank value reads as "basic".
        return StringUtils.firstNonBlank(getSessionProperty("idpType"), "basic");
    }

    @Override
    public AuthenticationToken getKatOneToken() throws JsonMappingException, JsonProcessingException {
        String json = getSessionProperty("katOneToken");
        if (StringUtils.isNotBlank(json)) {
            return objectMapper.readValue(json, AuthenticationToken.class);
        }
        return null;
    }

    @Override
    public String getLicense() {
        return getSessionProperty("license");
    }

    @Override
    public Organization getOrganization() {
        String json = getSessionProperty("organization");
        if (StringUtils.isNotBlank(json)) {
            try {
                return objectMapper.readValue(json, Organization.class);
            } catch (JsonProcessingException e) {
                return null;
            }
        }
        return null;
    }

    private Properties getSessionProperties() {
        if (sessionProperties != null) {
            return sessionProperties;
        }

        File sessionPropFile = new File(KATALON_SESSION_INFO_FILE_LOCATION);
        File katalonDir = new File(KATALON_USER_DIR_LOCATION);
        // mkdir creates only the last folder, so its parent must already exist for the file to be
        // created.
        if (!sessionPropFile.exists()) {
            if (!katalonDir.exists()) {
                katalonDir.mkdir();
            }
            try {
                sessionPropFile.createNewFile();
            } catch (Exception e) {
                logger.info("Failed to create session properties file!");
            }
        }

        try (FileInputStream in = new FileInputStream(sessionPropFile)) {
            // The new Properties is assigned before load, so a failed load must reset the field to
            // null, or a partly filled set would stay cached.
            sessionProperties = new Properties();
            sessionProperties.load(in);
        } catch (Exception e) {
            logger.info("Failed to load session properties!");
            sessionProperties = null;
        }

        return sessionProperties;
    }

    private String getSessionProperty(String key) {
        Properties sessionProps = getSessionProperties();
        // Returns null both for a missing key and when the file could not be loaded.
        if (sessionProps != null && sessionProps.containsKey(key)) {
            return sessionProps.getProperty(key);
        }
        return null;
    }

    @Override
    public String getSubDomain() {
        return getSessionProperty("subDomain");
    }

    public User getUser() throws JsonMappingException, JsonProcessingException {
        String json = getSessionProperty("user");
        if (StringUtils.isBlank(json)) {
            return null;
        }
        return objectMapper.readValue(json, User.class);
    }

    @Override
    public void saveAccount(Account account) throws JsonProcessingException {
        if (Objects.nonNull(account)) {
            String json = objectMapper.writeValueAsString(account);
            // The true argument writes the file straight away; a null account takes the else
            // branch and removes the key.
            setSessionProperty("account", json, true);
        } else {
            setSessionProperty("account", null, true);
        }
    }

    @Override
    public void saveAdminToken(AuthenticationToken adminToken) throws JsonProcessingException {
        if (Objects.nonNull(adminToken)) {
            String json = objectMapper.writeValueAsString(adminToken);
            setSessionProperty("adminToken", json, true);
        } else {
            setSessionProperty("adminToken", null, true);
        }
    }

    @Override
    public void saveIdpType(String idpType) {
        setSessionProperty("idpType", idpType != null ? idpType.toString() : null, true);
    }

    @Override
    public void saveKatOneToken(AuthenticationToken katOneToken) throws JsonProcessingException {
        if (Objects.nonNull(katOneToken)) {
            String json = objectMapper.writeValueAsString(katOneToken);
            setSessionProperty("katOneToken", json, true);
        } else {
            setSessionProperty("katOneToken", null, true);
        }
    }

    @Override
    public void saveLicense(String license) {
        setSessionProperty("license", license, true);
    }

    @Override
    public void saveOrganization(Organization organization) throws JsonProcessingException {
        if (Objects.nonNull(organization)) {
            String json = objectMapper.writeValueAsString(organization);
            setSessionProperty("organization", json, true);
        } else {
            setSessionProperty("organization", null, true);
        }
    }

    private void saveSessionProperties() {
        // Nothing is written while the cache is null, so a file that failed to load is never
        // overwritten here.
        if (sessionProperties == null) {
            return;
        }

        try (FileOutputStream out = new FileOutputStream(KATALON_SESSION_INFO_FILE_LOCATION)) {
            // The whole file is replaced each time; the folder path becomes the header comment
            // line that Properties.store writes above the entries.
            sessionProperties.store(out, KATALON_USER_DIR_LOCATION);
        } catch (Exception e) {
            logger.info("Failed to save session properties!");
        }
    }

    @Override
    public void saveSubDomain(String subDomain) {
        setSessionProperty("subDomain", subDomain, true);
    }

    @Override
    public void saveUser(User user) throws JsonProcessingException {
        if (Objects.nonNull(user)) {
            String json = objectMapper.writeValueAsString(user);
            setSessionProperty("user", json, true);
        } else {
            setSessionProperty("user", null, true);
        }
    }

    /**
     * With autoSave false, a change would stay only in memory until a later save; every caller
     * here passes true.
     */
    private void setSessionProperty(String key, String value, boolean autoSave) {
        Properties sessionProps = getSessionProperties();
        if (sessionProps == null) {
            logger.info("Failed to set session property!");
            return;
        }
        if (Objects.nonNull(value)) {
            sessionProps.setProperty(key, value);
        } else {
            sessionProps.remove(key);
        }
        if (autoSave) {
            saveSessionProperties();
        }
    }

    @Override
    public boolean shouldShowBrowserLoginAvailableDialog() {
        String rawValue = getSessionProperty("shouldShowBrowserLoginAvailableDialog");
        // Missing or blank means the dialog is still shown; any other text is true only if it
        // equals "true" ignoring case, so "yes" reads as false.
        if (StringUtils.isBlank(rawValue)) {
            return true;
        }
        return Boolean.valueOf(rawValue);
    }

    @Override
    public void setShouldShowBrowserLoginAvailableDialog(boolean shouldDisplay) {
        setSessionProperty("shouldShowBrowserLoginAvailableDialog", shouldDisplay ? "true" : "false", true);
    }
    
    @Override
    public RememberMeOption getRememberMeOption() {
        // defaultIfEmpty covers null or empty; a whitespace value or one naming no constant fails
        // valueOf and also falls back to UNSET.
        String optionValue = StringUtils.defaultIfEmpty(ApplicationInfo.getAppProperty("session.rememberMeOption"), RememberMeOption.UNSET.name());
        try {
            return RememberMeOption.valueOf(optionValue);
        } catch (Exception e) {
            return RememberMeOption.UNSET;
        }
    }

    public void setRememberMeOption(RememberMeOption option) {
        // option must not be null, since name() is called on it.
        ApplicationInfo.setAppProperty("session.rememberMeOption", option.name(), true);
    }
    
    @Override
    public void saveRememberedCredential(RememberedCredential credential) throws StorageException, IOException {
        if (credential == null) {
            return;
        }
        // If the secure store cannot be opened, the credential is dropped without error;
        // loadSecurePreferences has already logged the failure.
        ISecurePreferences securePreferences = loadSecurePreferences();
        if (securePreferences == null) {
            return;
        }

        if (credential instanceof RememberedApiKey rememberedApiKey) {
            // Type and value go under two fixed keys; the true flag asks the store to encrypt each
            // entry, and flush writes them out.
            securePreferences.put("session.rememberMeCredential.type", RememberedCredential.CredentialType.API_KEY.name(), true);
            securePreferences.put("session.rememberMeCredential.value", rememberedApiKey.getValue(), true);
            securePreferences.flush();
        } else {
            // Any other credential subclass is logged and not stored.
            logger.warn("Unsupported remembered credential type: " + credential.getClass().getName());
        }
    }

    @Override
    public RememberedCredential getRememberedCredential() throws StorageException, JsonMappingException, JsonProcessingException {
        ISecurePreferences securePreferences = loadSecurePreferences();
        if (securePreferences == null) {
            return null;
        }

        String typeName = securePreferences.get("session.rememberMeCredential.type", null);
        if (typeName == null) {
            return null;
        }
        // A stored type name that matches no constant makes valueOf throw
        // IllegalArgumentException, and this method does not catch it.
        RememberedCredential.CredentialType credentialType = RememberedCredential.CredentialType.valueOf(typeName);
        if (credentialType == RememberedCredential.CredentialType.API_KEY) {
            String value = securePreferences.get("session.rememberMeCredential.value", null);
            // A type entry without a non-blank value yields null.
            if (StringUtils.isNotBlank(value)) {
                return new RememberedApiKey(value);
            }
            return null;
        } else {
            logger.warn("Unsupported remembered credential type: " + credentialType);
            return null;
        }
    }

    @Override
    public void clearRememberedCredential() throws IOException {
        ISecurePreferences securePreferences = loadSecurePreferences();
        if (securePreferences == null) {
            return;
        }

        // Both keys are removed and flushed together, so getRememberedCredential finds neither a
        // type nor a value afterwards.
        securePreferences.remove("session.rememberMeCredential.type");
        securePreferences.remove("session.rememberMeCredential.value");
        securePreferences.flush();
        logger.info("Remembered credential cleared successfully.");
    }

    private ISecurePreferences loadSecurePreferences() {
        ISecurePreferences securePreferences = null;
        try {
            // The store is a file named secure in a session folder inside the application's folder
            // under the user's home directory, as reported by SystemUtils.
            File secureStorageFolder = Paths.get(SystemUtils.getUserHome().toString(), ".katalon", "session").toFile();
            File secureStorageFile = new File(secureStorageFolder, "secure");
        
            // Null options opens the store with default settings; any exception here, including a
            // bad URL, is logged and null is returned, and callers then skip their work.
            securePreferences = SecurePreferencesFactory.open(secureStorageFile.toURI().toURL(), null);
            if (securePreferences != null) {
                securePreferences.flush();
            }
        } catch (Exception e) {
            logger.error("Failed to load secure preferences: {}", e.getMessage());
        }

        return securePreferences;
    }
}
