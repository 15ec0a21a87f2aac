/*
 * Manages the signed-in session and license activation as a lazily created singleton, keeping
 * tokens, organization, account, user info and the current license in fields. The activate methods
 * clear the session and get an admin token, plus a katOne token derived from it, from an API key,
 * a password or an authentication request. activateOnline then fetches user info and requests a
 * license, parseLicenseResource validates it, and applySession copies the result into the fields
 * and, in GUI mode, persists it through sessionService. Offline activation and restoreSession work
 * from a stored license JWT instead. Token renewal tries the katOne refresh token first and a
 * remembered API key second, and two scheduled tasks recheck the license and the token every 30
 * seconds and call back the handlers they are given.
 */
package com.evvania.katalon.session.services;

import com.amazonaws.util.EC2MetadataUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evvania.katalon.application.constants.ApplicationMessageConstants;
import com.evvania.katalon.application.utils.ApplicationContext;
import com.evvania.katalon.application.utils.ApplicationInfo;
import com.evvania.katalon.application.utils.LoginMethod;
import com.evvania.katalon.common.About;
import com.evvania.katalon.core.model.RunningMode;
import com.evvania.katalon.core.util.ApplicationRunningMode;
import com.evvania.katalon.discovery.core.model.ServerType;
import com.evvania.katalon.discovery.core.services.IDiscoveryManager;
import com.evvania.katalon.license.models.AwsKatalonAmi;
import com.evvania.katalon.logging.LogUtil;
import com.evvania.katalon.machine.utils.MachineUtil;
import com.evvania.katalon.network.core.model.exception.HttpException;
import com.evvania.katalon.network.core.model.exception.MalformedContentException;
import com.evvania.katalon.network.core.model.exception.NetworkErrorException;
import com.evvania.katalon.network.core.model.exception.UrlInvalidException;
import com.evvania.katalon.session.core.model.Account;
import com.evvania.katalon.session.core.model.ActivationRequest;
import com.evvania.katalon.session.core.model.AdminJwtToken;
import com.evvania.katalon.session.core.model.AuthenticationRequest;
import com.evvania.katalon.session.core.model.AuthenticationToken;
import com.evvania.katalon.session.core.model.KatOneJwtToken;
import com.evvania.katalon.session.core.model.KatalonPackage;
import com.evvania.katalon.session.core.model.License;
import com.evvania.katalon.session.core.model.LicenseResource;
import com.evvania.katalon.session.core.model.LicenseType;
import com.evvania.katalon.session.core.model.Organization;
import com.evvania.katalon.session.core.model.Product;
import com.evvania.katalon.session.core.model.ProductFeature;
import com.evvania.katalon.session.core.model.RememberMeOption;
import com.evvania.katalon.session.core.model.RememberedApiKey;
import com.evvania.katalon.session.core.model.RememberedCredential;
import com.evvania.katalon.session.core.model.Session;
import com.evvania.katalon.session.core.model.SessionExpireSchedule;
import com.evvania.katalon.session.core.model.User;
import com.evvania.katalon.session.core.model.UserConfig;
import com.evvania.katalon.session.core.model.UserInfo;
import com.evvania.katalon.session.core.model.UserOrganizationRole;
import com.evvania.katalon.session.core.model.exception.AuthenticationException;
import com.evvania.katalon.session.core.model.exception.LicenseException;
import com.evvania.katalon.session.core.model.exception.SessionException;
import com.evvania.katalon.session.core.services.IAdminService;
import com.evvania.katalon.session.core.services.IAuthenticationService;
import com.evvania.katalon.session.core.services.IFeatureManager;
import com.evvania.katalon.session.core.services.ISessionManager;
import com.evvania.katalon.session.core.services.ISessionService;
import com.evvania.katalon.session.utils.AwsKatalonUtil;
import com.evvania.katalon.util.FileHashUtil;
import com.evvania.katalon.util.NetworkUtil;

import dev.failsafe.Failsafe;
import dev.failsafe.RetryPolicy;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session manager singleton class.
 */
@Creatable
@Singleton
public class SessionManager implements ISessionManager {

    /**
     * Marker machine id checked in isValidLicenseMachineId; a license carrying it passes the
     * machine check without matching this machine.
     */
    private final String MACHINE_ID_KATALON_AMI = "katalon-ami";

    /**
     * Second marker machine id; a license whose machine id equals it exactly passes the machine
     * check on any machine.
     */
    private final String MACHINE_ID_BYPASS = "katalon-special-license";

    /**
     * Cached singleton filled on the first getInstance call; later calls return the same object.
     */
    private static ISessionManager instance;

    /**
     * Handle of the periodic license check; kept so a new start or endScheduleCheckingLicense can
     * cancel the running schedule.
     */
    private ScheduledFuture<?> checkingLicenseTask;

    /**
     * Handle of the periodic token check; replaced on each startScheduleCheckingToken call after
     * the old one is cancelled.
     */
    private ScheduledFuture<?> checkingTokenTask;

    public static ISessionManager getInstance() {
        if (Objects.isNull(instance)) {
            BundleContext bundleContext = FrameworkUtil.getBundle(SessionManager.class).getBundleContext();
            IEclipseContext context = EclipseContextFactory.getServiceContext(bundleContext);
            instance = ContextInjectionFactory.make(SessionManager.class, context);
        }
        return instance;
    }

    /**
     * Value that the KATALON_AMI environment variable must equal, ignoring case, for
     * isRunOnAmiMachine to report true.
     */
    private final String DEFAULT_KATALON_AMI = "true";

    private final String ENV_KATALON_AMI = "KATALON_AMI";

    /**
     * Minutes of lead time passed to isExpiringSoon; the token task starts renewal once the access
     * token is within this window of expiry.
     */
    private final int TOKEN_BUFFER_MINUTES = 5;

    /**
     * With 3 attempts and a 5000 ms delay, a failing call is tried up to three times with two
     * waits, about 10 seconds of waiting in all, before the retry gives up.
     */
    private final int DEFAULT_RETRY_ATTEMPTS = 3;

    private final int DEFAULT_RETRY_DELAY_MILLIS = 5000;

    /**
     * Must stay declared above the field initializers that call hashMacAndHostName, because field
     * initializers run in textual order and that method logs through this logger.
     */
    private final Logger logger = LoggerFactory.getLogger(SessionManager.class);

    /**
     * Comma-joined lower-case names of every LicenseType constant, sent as the license type of
     * each activation request; with only ENTERPRISE and TRIAL it would read "enterprise,trial".
     */
    private final String LICENSE_TYPE = Arrays.stream(LicenseType.values())
            .map(e -> e.name().toLowerCase())
            .collect(Collectors.joining(","));

    @Inject
    private IDiscoveryManager discoveryManager;

    @Inject
    private IAdminService adminService;

    @Inject
    private IAuthenticationService authService;

    @Inject
    private ISessionService sessionService;

    @Inject
    private AwsKatalonUtil awsUtil;

    @Inject
    private IFeatureManager featureManager;

    /**
     * Current license; read by isActivated and by the scheduled license check on another thread,
     * and set only through applySession, deactivate and deactivateWithApiKey.
     */
    License license;

    /**
     * Feature string from the last license resource; used as the default feature in
     * getExpirationOnline.
     */
    String licenseFeature;

    /**
     * Admin token used for admin service calls and as the source of the katOne token in
     * parseKatOneToken.
     */
    AuthenticationToken adminToken;

    /**
     * katOne token whose access token the token task watches and whose refresh token
     * renewTokensByKatOneRefreshToken uses.
     */
    AuthenticationToken katOneToken;

    String idpType;

    String subdomain;

    String contextAction;

    Organization organization;

    Account account;

    User user;

    UserInfo userInfo;

    /**
     * Field initializers run at construction, so hostname, machine id, user key and session id are
     * captured once; only sessionId is regenerated later, by clearSession.
     */
    String hostname = getHostname();

    String katalonVersion = About.releaseVersion();

    String machineId = MachineUtil.getMachineId();

    String sessionId = UUID.randomUUID().toString();

    /**
     * Hash of MAC address and host name, or the bare MAC address if hashing fails.
     */
    String userKey = hashMacAndHostName();

    /**
     * Only set through setLastExpireReason and cleared through clearLastExpireReason; nothing in
     * this class assigns it on its own.
     */
    SessionExpireSchedule.Reason lastExpireReason;

    /**
     * Resolves tokens and user info for an API key and assigns them straight to the fields without
     * calling applySession, so nothing is persisted and the license is left as it was.
     */
    @Override
    public Session authenticateWithApiKey(String apiKey, Long organizationId) throws SessionException {
        // An empty key returns a blank Session and leaves all fields untouched.
        if (StringUtils.isEmpty(apiKey)) {
            return new Session();
        }

        AuthenticationToken adminToken, katOneToken;
        UserInfo userInfo;
        Organization organization = null;

        try {
            adminToken = adminService.getAdminToken(apiKey);
            // The katOne token is taken from inside the admin token's JWT when present; otherwise
            // the admin token itself is used.
            katOneToken = parseKatOneToken(adminToken);
            userInfo = adminService.getUserInfo(adminToken);
        } catch (HttpException | URISyntaxException | AuthenticationException e) {
            throw new SessionException(e);
        }

        // The organization is matched by id among the user's organizations; an id the user does
        // not belong to, or a null id, leaves it null, and that null overwrites the field below.
        if (Objects.nonNull(organizationId)) {
            organization = userInfo.getOrganizations()
                    .stream()
                    .filter(o -> o.getId()
                            .compareTo(organizationId) == 0)
                    .findAny()
                    .orElse(null);
        }

        // update session manager state
        this.adminToken = adminToken;
        this.katOneToken = katOneToken;
        this.organization = organization;
        this.userInfo = userInfo;

        // The returned snapshot carries the user info just fetched, which lets activateOnline skip
        // fetching it again.
        return getSession();
    }

    @Override
    public Session activateOffline(String activationCode) throws SessionException {
        try {
            // Drops in-memory state and takes a new session id before parsing, so a failed parse
            // leaves an empty session rather than the previous one.
            clearSession();

            LicenseResource licenseResource = new LicenseResource();
            licenseResource.setJwtCode(activationCode);
            Session s = parseLicenseResource(licenseResource, new Session());

            // If the JWT failed validation, the session carries no license and that empty license
            // is what gets persisted.
            applySession(s, true);

            return getSession();
        } catch (SessionException ex) {
            // A SessionException, such as a failure to persist the session, is reported as a null
            // result instead of being thrown.
            return null;
        }
    }

    /**
     * Convenience overload with no organization filter.
     */
    public Session activateWithApiKey(String apiKey) throws SessionException {
        return this.activateWithApiKey(apiKey, null);
    }

    @Override
    public Session activateWithApiKey(String apiKey, Long organizationId) throws SessionException {
        // Clearing comes first so authenticateWithApiKey writes its tokens into a fresh session;
        // applySession then persists the session that activateOnline filled in.
        clearSession();

        Session s = this.authenticateWithApiKey(apiKey, organizationId);
        // If user info cannot be fetched, activateOnline returns the session without a license
        // instead of throwing.
        activateOnline(s);
        applySession(s, true);

        return getSession();
    }

    @Override
    public Session activateWithAuthenticationRequest(AuthenticationRequest request) throws SessionException {
        clearSession();

        AuthenticationToken katOneToken, adminToken;
        try {
            katOneToken = authService.getKatOneToken(request);
            adminToken = adminService.getAdminToken(katOneToken);
        } catch (NetworkErrorException | MalformedContentException | UrlInvalidException
                | AuthenticationException | URISyntaxException e) {
            throw new SessionException(e);
        }
        
        Session newSession = new Session();
        newSession.setAdminToken(adminToken);
        newSession.setKatOneToken(katOneToken);
        newSession.setIdpType(request.getIdpType());
        newSession.setSubdomain(request.getSubdomain());
        newSession.setContextAction(request.getActionContext());
        // If activation fails, the newly issued katOne token is revoked so it is not left valid;
        // revocation errors are ignored and the original activation error is rethrown.
        try {
            activateOnline(newSession);
        } catch (SessionException e) {
            if(katOneToken != null){
                try {
                    authService.revokeKatOneToken(katOneToken);
                } catch (NetworkErrorException | UrlInvalidException | AuthenticationException e1) {
                }
            }
            throw e;
        }
        applySession(newSession, true);

        // The snapshot is taken before the remember-me update, which runs partly on a background
        // thread and only touches stored credentials.
        Session currentSession = getSession();

        safelyUpdateRememberMeApiKey();

        return currentSession;
    }

    @Override
    public Session activateWithEngineAmiMachine() throws SessionException {
        if (!isRunOnAmiMachine()) {
            return null;
        }
        String amiMachineJwtCode = getAmiMachineLicense();
        if (StringUtils.isBlank(amiMachineJwtCode)) {
            return null;
        }
        return activateOffline(amiMachineJwtCode);
    }

    @Override
    public Session activateWithPassword(String username, String password) throws SessionException {
        clearSession();

        AuthenticationToken adminToken, katOneToken;
        try {
            adminToken = adminService.getAdminToken(username, password);
            katOneToken = parseKatOneToken(adminToken);
        } catch (NetworkErrorException | MalformedContentException | UrlInvalidException
                | AuthenticationException | URISyntaxException e) {
            throw new SessionException(e);
        }

        UserInfo userInfo;
        try {
            String serverUrl = discoveryManager.getDiscoveryServerUrl();
            userInfo = adminService.getUserInfo(serverUrl, adminToken);
        } catch (NetworkErrorException | MalformedContentException | UrlInvalidException | URISyntaxException e) {
            throw new SessionException(e);
        }

        Session newSession = new Session();
        newSession.setAdminToken(adminToken);
        newSession.setKatOneToken(katOneToken);
        newSession.setUserInfo(userInfo);
        activateOnline(newSession);
        applySession(newSession, true);
        // The password is stored in the application context only after the session has been
        // applied, so a failed activation never leaves it there.
        ApplicationContext.getInstance().setPassword(password);
        // Server endpoints from the user's config are applied only when discovery has not already
        // supplied them.
        overrideEndpoints(userInfo.getConfigs());

        Session currentSession = getSession();

        safelyUpdateRememberMeApiKey();

        return currentSession;
    }

    /**
     * Always clears any stored credential first, then, only when remember-me is explicitly
     * enabled, fetches a fresh API key on a background thread and stores it; every failure is
     * logged, never thrown.
     */
    private void safelyUpdateRememberMeApiKey() {
        try {
            this.sessionService.clearRememberedCredential();
        } catch (Exception e) {
            this.logger.warn("Failed to clear remembered credential", e);
        }

        try {
            if (!RememberMeOption.isExplicitlyEnabled(this.sessionService.getRememberMeOption())) {
                return;
            }

            // A single-thread executor runs one fetch; shutdown right after submit lets that task
            // finish but accepts no more, so the method returns before the key is saved.
            ExecutorService fetchApiKeyThread = Executors.newFixedThreadPool(1);
            fetchApiKeyThread.submit(() -> {
                try {
                    RetryPolicy<String> retryPolicy = RetryPolicy.<String>builder()
                            .withMaxAttempts(DEFAULT_RETRY_ATTEMPTS)
                            .withDelay(Duration.ofMillis(DEFAULT_RETRY_DELAY_MILLIS))
                            .build();

                    // The lambda reads the adminToken field when the task runs, not when it is
                    // submitted; the fetch is retried up to three times, five seconds apart.
                    String apiKey = Failsafe.with(retryPolicy).get(() -> adminService.fetchApiKey(adminToken));

                    if (StringUtils.isNotBlank(apiKey)) {
                        this.sessionService.saveRememberedCredential(new RememberedApiKey(apiKey));
                        this.logger.info("Saved remember me credential");
                    } else {
                        this.logger.warn("User does not have valid API key to save for remember me option.");
                    }
                } catch (Exception e) {
                    this.logger.error("Failed to query and save remember me API key", e);
                }
            });

            fetchApiKeyThread.shutdown();

        } catch (Exception e) {
            this.logger.error("Failed to query and save remember me API key", e);
        }
    }

    @Override
    public boolean checkTestingOfflineLicense(File testingFile) throws SessionException {
        try {
            String activationCode = FileUtils.readFileToString(testingFile, Charset.forName("UTF-8"));
            if (StringUtils.isBlank(activationCode)) {
                return false;
            }

            LicenseResource licenseResource = new LicenseResource();
            licenseResource.setJwtCode(activationCode);

            License testingLicense = this.parseJwtCode(licenseResource);
            if (testingLicense == null) {
                return false;
            }
            if (!testingLicense.isTesting()) {
                return false;
            }
            // Features are initialized from the testing license before validation because
            // isValidLicense asks the feature manager whether CLI or GUI use is allowed.
            this.featureManager.initFeatures(testingLicense);
            boolean isValid = isValidLicense(testingLicense);
            // On failure the features are cleared again; on success they stay initialized from the
            // testing license, although no session is applied.
            if (!isValid) {
                this.featureManager.clear();
            }
            return isValid;
        } catch (IOException | InvalidKeySpecException | NoSuchAlgorithmException e) {
            throw new SessionException(e);
        }
    }

    @Override
    public void logout() throws SessionException {
        try {
            AuthenticationToken katOneToken = this.katOneToken;
            deactivate();
            if(katOneToken != null) {
                authService.revokeKatOneToken(katOneToken);
            }
        } catch (AuthenticationException | UrlInvalidException | NetworkErrorException e) {
            // Revocation errors surface as an unchecked exception, but the finally block still
            // clears the session first.
            throw new RuntimeException(e);
        } finally {
            applySession(null, true);
        }
    }

    @Override
    public void deactivate() throws SessionException {
        if (license != null && !license.isOffline()) {
            deactivateWithApiKey(null, null);
            return;
        }

        // Just cleanup license instance
        license = null;
        licenseFeature = null;
    }

    @Override
    public void deactivateWithApiKey(String apiKey, Long organizationId) throws SessionException {
        try {
            logger.info("Start release license task");
            // An offline or missing license has nothing to release on the server, so it is only
            // dropped from memory.
            if (license == null || license.isOffline()) {
                // Just cleanup license instance
                license = null;
                licenseFeature = null;
                return;
            } 

            AuthenticationToken adminToken = this.adminToken;
            if (StringUtils.isNotBlank(apiKey)) {
                try {
                    adminToken = adminService.getAdminToken(apiKey);
                } catch (NetworkErrorException | MalformedContentException | UrlInvalidException
                        | AuthenticationException | URISyntaxException e) {
                    throw new SessionException(e);
                }
            } 

            Session session = getSession();
            session.setAdminToken(adminToken);

            // A bare Organization carrying only the id is enough, because buildActivationRequest
            // reads nothing but the id; it is sent only for an ENTERPRISE license, since the
            // license here is not null.
            if (organizationId != null) {
                Organization organization = new Organization();
                organization.setId(organizationId);
                session.setOrganization(organization);
            }

            ActivationRequest activationRequest = buildActivationRequest(session);
            adminService.releaseLicense(activationRequest);

            logger.info("End release license task");
        } catch (NetworkErrorException | UrlInvalidException e) {
            throw new SessionException(e);
        } finally {
            // The license is dropped even when the release call or the API-key lookup fails.
            license = null;
            licenseFeature = null;
        }
    }

    public Account getAccount() {
        return account;
    }

    public AuthenticationToken getAdminToken() {
        return adminToken;
    }

    public AuthenticationToken getKatOneToken() {
        return katOneToken;
    }

    public License getLicense() {
        return license;
    }

    /**
     * Returns "unknown" when the local address cannot be resolved or the MAC lookup yields a blank
     * value.
     */
    public String getMacAddress() {
        String macAddress = "";
        try {
            String localhostAddress = NetworkUtil.getLocalHostAddress();
            macAddress = NetworkUtil.getMacAddress(localhostAddress);
        } catch (SocketException | UnknownHostException e) {
            //do nothing
        }
        return StringUtils.defaultIfBlank(macAddress, "unknown");
    }

    public Organization getOrganization() {
        return organization;
    }
    
    /**
     * An empty immutable list when no user info is loaded.
     */
    private List<Organization> getAllOrganizations() {
        return userInfo != null ? userInfo.getOrganizations() : List.of();
    }

    /**
     * Returns null when there is no token, no access token, or the access token does not parse as
     * a katOne JWT.
     */
    private String extractAccountUuidFromKatoneToken(AuthenticationToken katOneToken) {
        if (katOneToken == null) {
            return null;
        }
        if (katOneToken.getAccessToken() == null) {
            return null;
        }
        KatOneJwtToken jwtToken = KatOneJwtToken.parseToken(katOneToken.getAccessToken());
        return Objects.nonNull(jwtToken) ? jwtToken.getAccountUuid() : null;
    }

    @Override
    public List<Organization> getOrganizationsOfSelectedAccount() {
        List<Organization> allOrganizations = getAllOrganizations();
        if (account != null && account.getId() > 0) {
            return allOrganizations.stream()
                    .filter(org -> Objects.equals(org.getAccountId(), account.getId()))
                    .collect(Collectors.toList());
        }

        String accountUuid = extractAccountUuidFromKatoneToken(katOneToken);
        if (StringUtils.isEmpty(accountUuid)) {
            return allOrganizations;
        }

        // Organizations with no account UUID are kept; with token UUID "A" and organizations
        // tagged "A", "B" and empty, the result holds the "A" one and the empty one.
        return allOrganizations.stream()
                .filter(org -> StringUtils.isEmpty(org.getAccountUuid())
                        || accountUuid.equals(org.getAccountUuid()))
                .collect(Collectors.toList());
    }

    @Override
    public Session getSession() {
        Session session = new Session();
        session.setKatOneToken(katOneToken);
        session.setAdminToken(adminToken);
        session.setIdpType(idpType);
        session.setSubdomain(subdomain);
        session.setContextAction(contextAction);
        session.setUser(user);
        session.setOrganization(organization);
        session.setAccount(account);
        session.setUserInfo(userInfo);
        session.setLicense(license);
        session.setLicenseFeature(licenseFeature);
        session.setHostname(hostname);
        session.setUserKey(userKey);
        session.setMachineId(machineId);
        session.setSessionId(sessionId);
        session.setOs(Platform.getOS());
        String arch = Platform.getOSArch();
        session.setOsArch(arch);
        // Any arch string containing "64", such as "x86_64", gives "64"; anything else, such as
        // "x86", gives "32".
        session.setOsType(arch.contains("64") ? "64" : "32");
        session.setOsVersion(System.getProperty("os.version"));
        session.setKatType(System.getProperty("sun.arch.data.model"));
        StringBuilder stringBuilder = new StringBuilder();
        // The version string gets " build B" appended only when a non-blank build B exists, so
        // version V with build B reads "V build B".
        stringBuilder.append(About.version());
        String buildVersion = About.build();
        if (StringUtils.isNotBlank(buildVersion)) {
            stringBuilder.append(" build ");
            stringBuilder.append(buildVersion);
        }
        session.setKatVersion(stringBuilder.toString());
        session.setKatalonPackage(getKatalonPackage());
        session.setKatalonEdition(Product.getEdition());

        return session;
    }

    public User getUser() {
        return user;
    }

    @Override
    public UserInfo getUserInfo() {
        return this.userInfo;
    }

    @Override
    public UserInfo getUserInfo(String serverUrl, AuthenticationToken adminToken) throws SessionException {
        try {
            return this.adminService.getUserInfo(serverUrl, adminToken);
        } catch (NetworkErrorException | MalformedContentException | UrlInvalidException | URISyntaxException e) {
            throw new SessionException(e);
        }
    }

    @Override
    public void reactivation() throws SessionException {
        Session existingSession = getSession();
        Session newSession = activateOnline(existingSession);
        applySession(newSession, true);
        
        return;
    }

    @Override
    public void renewTokens() throws SessionException {
        try {
            renewTokensByKatOneRefreshToken();
        } catch (Exception e) {
            this.logger.error("Failed to renew tokens by KatOne refresh token. Will try to use remember me if enabled.", e);
            
            renewTokensByRememberMe();
        }
    }

    private void renewTokensByKatOneRefreshToken() throws SessionException {
        // katOne tokens derived from an admin token by parseKatOneToken carry no refresh token, so
        // sessions started that way always fall through to remember-me renewal.
        if (katOneToken == null || katOneToken.getRefreshToken() == null) {
            throw new SessionException("No refresh token available for renewal.");
        }

        RunningMode runMode = ApplicationRunningMode.get();
        try {
            AuthenticationToken newKatOneToken = authService.refreshKatOneToken(katOneToken);
            if (Objects.nonNull(newKatOneToken)) {
                // The new katOne token is assigned before the admin exchange, so if that exchange
                // then fails, the field keeps the new katOne token alongside the old admin token.
                katOneToken = newKatOneToken;
                if (RunningMode.GUI.equals(runMode)) {
                    // Renewed tokens are persisted only in GUI mode, as in applySession.
                    sessionService.saveKatOneToken(newKatOneToken);
                }
            }
        } catch (NetworkErrorException | MalformedContentException | UrlInvalidException
                | AuthenticationException | JsonProcessingException | URISyntaxException e) {
            throw new SessionException(e);
        }

        try {
            AuthenticationToken newAdminToken = adminService.getAdminToken(katOneToken);
            if (Objects.nonNull(newAdminToken)) {
                adminToken = newAdminToken;
                if (RunningMode.GUI.equals(runMode)) {
                    sessionService.saveAdminToken(newAdminToken);
                }
            }
        } catch (NetworkErrorException | MalformedContentException | UrlInvalidException
                | AuthenticationException | JsonProcessingException | URISyntaxException e) {
            throw new SessionException(e);
        }
    }

    /**
     * Holds both renewed tokens so fetchNewTokensByRememberMe can return them without touching the
     * fields; restoreSession relies on that to use them locally first.
     */
    private static class TokenPair {
        final AuthenticationToken adminToken;
        final AuthenticationToken katOneToken;

        TokenPair(AuthenticationToken adminToken, AuthenticationToken katOneToken) {
            this.adminToken = adminToken;
            this.katOneToken = katOneToken;
        }
    }

    /**
     * Requires remember-me to be explicitly enabled and a stored non-blank API key; every missing
     * piece or lookup failure becomes a SessionException with a reason.
     */
    private TokenPair fetchNewTokensByRememberMe() throws SessionException {
        if (!RememberMeOption.isExplicitlyEnabled(this.sessionService.getRememberMeOption())) {
            throw new SessionException("Cannot renew tokens because remember me option is not enabled.");
        }

        String rememberMeApiKey;
        try {
            RememberedCredential rememberedCredential = this.sessionService.getRememberedCredential();
            rememberMeApiKey = rememberedCredential instanceof RememberedApiKey
                    ? ((RememberedApiKey) rememberedCredential).getValue()
                    : null;
        } catch (Exception e) {
            throw new SessionException("Cannot renew tokens because remember me API key is not available.", e);
        }

        if (StringUtils.isBlank(rememberMeApiKey)) {
            throw new SessionException("Cannot renew tokens because remember me API key is not available.");
        }

        this.logger.info("Renew tokens by remember me API key");

        try {
            RetryPolicy<AuthenticationToken> retryPolicy = RetryPolicy.<AuthenticationToken>builder()
                    .withMaxAttempts(DEFAULT_RETRY_ATTEMPTS)
                    .withDelay(Duration.ofMillis(DEFAULT_RETRY_DELAY_MILLIS))
                    .build();

            // Only the admin-token request is retried, up to three attempts with five seconds
            // between them; the katOne token is then derived locally.
            AuthenticationToken newAdminToken = Failsafe.with(retryPolicy)
                    .get(() -> adminService.getAdminToken(rememberMeApiKey));

            AuthenticationToken newKatOneToken = parseKatOneToken(newAdminToken);

            return new TokenPair(newAdminToken, newKatOneToken);
        } catch (Exception e) {
            throw new SessionException("Failed to renew tokens by remember me API key.", e);
        }
    }

    private void renewTokensByRememberMe() throws SessionException {
        TokenPair tokens = fetchNewTokensByRememberMe();
        saveRenewedTokens(tokens.adminToken, tokens.katOneToken);
    }

    /**
     * A null token leaves the corresponding field unchanged; persistence happens only in GUI mode,
     * and any failure while saving is wrapped.
     */
    private void saveRenewedTokens(AuthenticationToken newAdminToken, AuthenticationToken newKatOneToken) throws SessionException {
        RunningMode runMode = ApplicationRunningMode.get();
        try {
            if (Objects.nonNull(newAdminToken)) {
                adminToken = newAdminToken;
                if (RunningMode.GUI.equals(runMode)) {
                    sessionService.saveAdminToken(newAdminToken);
                }
            }
            if (Objects.nonNull(newKatOneToken)) {
                katOneToken = newKatOneToken;
                if (RunningMode.GUI.equals(runMode)) {
                    sessionService.saveKatOneToken(newKatOneToken);
                }
            }
        } catch (Exception e) {
            throw new SessionException("Failed to save renewed tokens.", e);
        }
    }

    @Override
    public Session restoreSession() throws SessionException {
        // Restore offline session
        License license = null;
        try {
            String licenseJwt = sessionService.getLicense();
            // Any exception here, such as an unparsable or missing JWT, skips to the online path
            // with the license left null.
            license = License.parseJwt(licenseJwt);
            if (license == null || !license.isOffline()) {
                // Pass. Then check session
            } else {
                featureManager.initFeatures(license);
                // An invalid offline license returns null at once, without trying the online path.
                if (!isValidLicense(license)) {
                    featureManager.clear();
                    return null;
                }
                Session offlineSession = new Session();
                offlineSession.setLicense(license);
                applySession(offlineSession, true);
                return offlineSession;
            }
        } catch (Exception e) {
            // Ignore if offline license is unavailable
        }

        // Restore online session
        AuthenticationToken adminToken = null;
        AuthenticationToken katOneToken = null;
        Organization organization = null;
        try {
            // A JSON error leaves the remaining values null, which the null check below turns into
            // a null result.
            adminToken = sessionService.getAdminToken();
            katOneToken = sessionService.getKatOneToken();
            organization = sessionService.getOrganization();
        } catch (JsonProcessingException e) {
            // pass
        }

        if (adminToken == null || katOneToken == null || organization == null) {
            return null;
        }

        try {
            String katOneRefreshToken = katOneToken.getRefreshToken();
            // A stored token without a refresh token is exchanged as it is.
            if (StringUtils.isNotEmpty(katOneRefreshToken)) {
                katOneToken = authService.refreshKatOneToken(katOneToken);
            }
            adminToken = adminService.getAdminToken(katOneToken);
        } catch (AuthenticationException | NetworkErrorException | UrlInvalidException | MalformedContentException | URISyntaxException e) {
            // When refreshing or exchanging fails, the remembered API key is the only fallback; if
            // it fails too, the session is not restored.
            try {
                TokenPair newTokens = fetchNewTokensByRememberMe();
                katOneToken = newTokens.katOneToken;
                adminToken = newTokens.adminToken;
            } catch (Exception e1) {
                return null;
            }
        }

        Session currentSession = new Session();
        currentSession.setAdminToken(adminToken);
        currentSession.setKatOneToken(katOneToken);
        currentSession.setOrganization(organization);
        // The stored license, if one was parsed, decides in buildActivationRequest whether the
        // organization id is sent.
        currentSession.setLicense(license);
        currentSession.setIdpType(sessionService.getIdpType());
        currentSession.setSubdomain(sessionService.getSubDomain());

        Session newSession = activateOnline(currentSession);

        license = newSession.getLicense();
        // If user info cannot be fetched, activateOnline returns without a new license, so this
        // check then applies to whatever license was carried in.
        if (!isValidLicense(license)) {
            return null;
        }

        // The stored organization stands in when the server response names none.
        if (newSession.getOrganization() == null) {
            newSession.setOrganization(organization);
        }
        applySession(newSession, true);
        // Called after applySession so the organization is set, and in GUI mode persisted, even
        // for a TRIAL license, which applySession skips, and so the account is derived from it.
        setOrganization(newSession.getOrganization());

        return getSession();
    }

    @Override
    public void setOrganization(Organization organization) throws SessionException {
        this.organization = organization;

        try {
            RunningMode runMode = ApplicationRunningMode.get();
            if (RunningMode.GUI.equals(runMode)) {
                sessionService.saveOrganization(organization);
            }
        } catch (JsonProcessingException e) {
            throw new SessionException(e);
        }

        Account account = new Account();
        account.setId(organization.getAccountId());
        this.account = account;

        try {
            RunningMode runMode = ApplicationRunningMode.get();
            if (RunningMode.GUI.equals(runMode)) {
                sessionService.saveAccount(account);
            }
        } catch (JsonProcessingException e) {
            throw new SessionException(e);
        }
    }

    @Override
    public AuthenticationRequest setupAuthenticationRequest() throws SessionException {
        try {
            return authService.buildAuthenticationRequest();
        } catch (AuthenticationException e) {
            throw new SessionException(e);
        }
    }

    /**
     * Fills in user info if it is missing, then asks the admin service to activate and parses the
     * returned license into the same session object, which it also returns.
     */
    private Session activateOnline(Session session) throws SessionException {
        try {
            // The discovery server URL is used unless discovery has completed, in which case the
            // discovered ADMIN server URL replaces it.
            String serverUrl = discoveryManager.getDiscoveryServerUrl();
            if (discoveryManager.isDiscovered()) {
                serverUrl = discoveryManager.getServerUrl(ServerType.ADMIN);
            }

            if (session.getUserInfo() == null) {
                UserInfo userInfo = adminService.getUserInfo(serverUrl, session.getAdminToken());
                session.setUserInfo(userInfo);
            }
        } catch (UrlInvalidException | NetworkErrorException | MalformedContentException | URISyntaxException e) {
            // User info could not be fetched; return the session without activating it
            return session;
        }


        LicenseResource licenseResource;
        try {
            // A refused activation surfaces as a SessionException; the session is not changed.
            licenseResource = adminService.activate(buildActivationRequest(session));
        } catch (LicenseException e) {
            throw new SessionException(e);
        }
        parseLicenseResource(licenseResource, session);

        return session;
    }

    /**
     * Combines machine, session, version, host, package and license-type details with the
     * session's token, organization, provider type and subdomain.
     */
    private ActivationRequest buildActivationRequest(Session session) {
        ActivationRequest activationRequest = new ActivationRequest();
        activationRequest.setMachineId(machineId);
        activationRequest.setSessionId(sessionId);
        activationRequest.setKatalonVersion(katalonVersion);
        activationRequest.setHostname(hostname);
        activationRequest.setKatalonPackage(getKatalonPackage());
        activationRequest.setLicenseType(LICENSE_TYPE);

        AuthenticationToken adminToken = session.getAdminToken();
        if (adminToken != null) {
            activationRequest.setAdminToken(adminToken);
        }

        Organization organization = session.getOrganization();
        if (organization != null) {
            License license = session.getLicense();
            // The organization id is sent only when no license is known yet or the license is
            // ENTERPRISE; other license types activate without it.
            if (license == null || LicenseType.ENTERPRISE.equals(license.getLicenseType())) {
                activationRequest.setOrganizationId(Long.toString(organization.getId()));
            }
        }

        String idpType = session.getIdpType();
        if (!Objects.isNull(idpType)) {
            activationRequest.setIdpType(idpType);
        }

        String subDomain = session.getSubdomain();
        // isNoneBlank with a single argument behaves like isNotBlank, so an empty or
        // whitespace-only subdomain is not sent.
        if (StringUtils.isNoneBlank(subDomain)) {
            activationRequest.setSubdomain(subDomain);
        }

        return activationRequest;
    }

    /**
     * Returns the license JWT for this instance when its EC2 product codes overlap the known AMI
     * ids; any failure is logged and treated as no license.
     */
    private String getAmiMachineLicense() {
        try {
            List<String> productCodes = EC2MetadataUtils.getProductCodes();
            if (productCodes == null) {
                return null;
            }

            AwsKatalonAmi awsKatalonAmi = awsUtil.getAwsKatalonAmi();
            if (awsKatalonAmi == null) {
                return null;
            }

            // retainAll keeps only the instance's product codes that are also listed AMI ids, so
            // an empty result means no match.
            productCodes.retainAll(awsKatalonAmi.getAmiIds());

            if (productCodes.size() <= 0) {
                // No intersect value, machine is not an AMI Machine.
                return null;
            }

            RunningMode runMode = ApplicationRunningMode.get();
            // GUI mode takes the KSE license string; every other running mode takes the KRE one.
            if (runMode == RunningMode.GUI) {
                return awsKatalonAmi.getKseLicense();
            } else {
                return awsKatalonAmi.getKreLicense();
            }
        } catch (Exception e) {
            // Log and treat as no AMI license
            LogUtil.logError(e);
            return null;
        }
    }

    /**
     * Falls back to "unknown" when the local host name cannot be resolved.
     */
    private String getHostname() {
        String host = "";
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = "unknown";
        }

        return host;
    }

    /**
     * Returns ENGINE when started through the launcher name checked in isRunningInKatalonC, or
     * when in development mode while running in CONSOLE mode; otherwise KSE.
     */
    private KatalonPackage getKatalonPackage() {
        boolean isDevelopmentMode = Platform.inDevelopmentMode();
        boolean isRunningInKatalonC = isRunningInKatalonC();

        RunningMode runMode = ApplicationRunningMode.get();

        if (!isRunningInKatalonC && (!isDevelopmentMode || runMode != RunningMode.CONSOLE)) {
            return KatalonPackage.KSE;
        } else {
            return KatalonPackage.ENGINE;
        }
    }
    
    /**
     * Serializes the MAC address and host name as a JSON object and hashes it with MD5; the JSON
     * key order follows insertion, so changing the put order changes the resulting key.
     */
    private String hashMacAndHostName() {
        String hostname = getHostname();
        String macAddress = getMacAddress();        
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            
            ObjectNode rootNode = objectMapper.createObjectNode();
            rootNode.put("macAddress", macAddress);
            rootNode.put("hostname", hostname);
            
            String jsonString = objectMapper.writeValueAsString(rootNode);
            
            return FileHashUtil.hash(jsonString, "MD5");
        } catch (NoSuchAlgorithmException | IOException e) {
            logger.error(e.getMessage());
        }
        
        // Reached only after a hashing or serialization failure; the MAC address is then used as
        // the key.
        return macAddress;
    }

    /**
     * Compares the eclipse.launcher.name system property with a fixed launcher name, ignoring
     * case; an unset property gives false.
     */
    private boolean isRunningInKatalonC() {
        Properties props = System.getProperties();
        String launcherName = props.getProperty("eclipse.launcher.name");

        return "katalonc".equalsIgnoreCase(launcherName);
    }

    /**
     * An unset variable yields null, which equalsIgnoreCase treats as no match.
     */
    private boolean isRunOnAmiMachine() {
        try {
            String hasKatalonAmi = System.getenv(ENV_KATALON_AMI);
            return DEFAULT_KATALON_AMI.equalsIgnoreCase(hasKatalonAmi);
        } catch (Exception e) {
            // Log and treat as not running on an AMI machine
            LogUtil.logError(e);
            return false;
        }
    }

    /**
     * Returns null for a missing resource or blank JWT; a public key supplied with the resource is
     * used for verification, otherwise the default parse applies.
     */
    private License parseJwtCode(LicenseResource licenseResource)
            throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {
        if (Objects.isNull(licenseResource) || StringUtils.isBlank(licenseResource.getJwtCode())) {
            return null;
        }
        String jwtCode = licenseResource.getJwtCode();
        if (licenseResource.getPublicKey() != null) {
            return License.parseJwt(jwtCode, licenseResource.getPublicKey());
        }
        return License.parseJwt(jwtCode);
    }

    /**
     * Attaches the license only if it parses and passes isValidLicense; the feature, user,
     * organization and account are copied from the resource in every case.
     */
    private Session parseLicenseResource(LicenseResource licenseResource, Session session)
            throws SessionException {
        try {
            License license = parseJwtCode(licenseResource);
            featureManager.initFeatures(license);
            if (isValidLicense(license)) {
                license.setActivationNotice(licenseResource.getActivationNotice());
                session.setLicense(license);
            } else {
                featureManager.clear();
            }
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | IOException e) {
        }
        session.setLicenseFeature(licenseResource.getFeature());
        session.setUser(licenseResource.getUser());
        Organization organization = licenseResource.getOrganization();
        if (organization != null) {
            Long orgId = organization.getId();
            // Needs user info on the session whenever the resource names an organization;
            // activateOnline makes sure it is set before calling this.
            Organization membershipOrganization = session.getUserInfo()
                    .getOrganizations()
                    .stream()
                    .filter(org -> org.getId()
                            .equals(orgId))
                    .findFirst()
                    .orElse(null);

            // The user's own membership entry, with its role, replaces the returned organization;
            // when there is none, the returned one is given the USER role.
            if (membershipOrganization == null) {
                organization.setRole(UserOrganizationRole.USER.getValue());
            } else {
                organization = membershipOrganization;
            }
            session.setOrganization(organization);
        }

        Account account = licenseResource.getAccount();
        // A missing account in the resource keeps whatever account the session already had.
        if (account != null) {
            session.setAccount(account);
        }

        return session;
    }

    /**
     * A new session id means later activation requests are reported as a new session; the state is
     * emptied in memory only, with nothing persisted.
     */
    private void clearSession() throws SessionException {
        this.sessionId = UUID.randomUUID().toString();
        applySession(null, false);
    }

    /**
     * Copies a session into the fields, treating null as an empty session; with persist set and in
     * GUI mode it first saves everything through sessionService.
     */
    private void applySession(Session session, boolean persist) throws SessionException {
        if (session == null) {
            session = new Session();
        }

        AuthenticationToken adminToken = session.getAdminToken();
        AuthenticationToken katOneToken = session.getKatOneToken();
        String idpType = session.getIdpType();
        String subdomain = session.getSubdomain();
        License license = session.getLicense();
        String licenseJwt = license != null ? license.getJwt() : null;
        String licenseFeature = session.getLicenseFeature();
        User user = session.getUser();
        Account account = session.getAccount();
        Organization organization = session.getOrganization();
        // A TRIAL license organization is neither saved nor assigned below, so the previous
        // organization stays in place.
        boolean saveOrg = (license == null || !LicenseType.TRIAL.equals(license.getLicenseType()));
        UserInfo userInfo = session.getUserInfo();
        String contextAction = session.getContextAction();

        if (persist && RunningMode.GUI.equals(ApplicationRunningMode.get())) {
            try {
                sessionService.saveIdpType(idpType);
                sessionService.saveSubDomain(subdomain);
                if (saveOrg) {
                    sessionService.saveOrganization(organization);
                }
                sessionService.saveAdminToken(adminToken);
                sessionService.saveKatOneToken(katOneToken);
                sessionService.saveUser(user);
                sessionService.saveAccount(account);
                sessionService.saveLicense(licenseJwt);
            } catch (JsonProcessingException e) {
                throw new SessionException("Failed to save session!", e);
            }
        }

        // only update member field if session is saved successful only
        this.adminToken = adminToken;
        this.katOneToken = katOneToken;
        this.idpType = idpType;
        this.subdomain = subdomain;
        this.contextAction = contextAction;
        this.license = license;
        this.licenseFeature = licenseFeature;
        this.user = user;
        this.account = account;
        // sessionId is deliberately absent here; it changes only in clearSession.
        this.userInfo = userInfo;

        if (saveOrg) {
            this.organization = organization;
        }

        // Mirrors the user's email, first name, organization and trial expiry into the shared
        // application context.
        updateApplicationContext(session);
    }

    /**
     * Checks, without any network call, the same preconditions that fetchNewTokensByRememberMe
     * needs: the option is explicitly enabled and a non-blank API key is stored.
     */
    private boolean canRenewWithRememberMe() {
        try {
            RememberMeOption rememberMeOption = this.sessionService.getRememberMeOption();
            
            if (!RememberMeOption.isExplicitlyEnabled(rememberMeOption)) {
                return false;
            }
            
            RememberedCredential rememberedCredential = this.sessionService.getRememberedCredential();
            
            if (!(rememberedCredential instanceof RememberedApiKey rememberedApiKey)) {
                return false;
            }
            
            if (!StringUtils.isNotBlank(rememberedApiKey.getValue())) {
                return false;
            }

            return true;
        } catch (Exception e) {
            logger.warn("Failed to check if we can renew token via remember me credential", e);
        }

        return false;
    }

    @Override
    public void startScheduleCheckingLicense(Runnable expiredHandler, Runnable renewHandler) {
        if (checkingLicenseTask != null) {
            checkingLicenseTask.cancel(true);
            checkingLicenseTask = null;
        }
        LogUtil.logInfo("Start checking license task");
        Runnable checkTask = () -> {
            try {
                // An invalid license clears features and calls the expired handler; a valid online
                // license that has reached its renew time calls the renew handler, and offline
                // licenses are never renewed here.
                if (!isValidLicense(license)) {
                    featureManager.clear();
                    expiredHandler.run();
                } else {
                    boolean isOffline = license.isOffline();
                    if (!isOffline && license.doesReachRenewTime()) {
                        renewHandler.run();
                    }
                }
            } catch (Exception e) {
                // Errors are caught inside the task because a scheduled executor stops all later
                // runs once a run throws.
                LogUtil.printAndLogError(e, ApplicationMessageConstants.LICENSE_ERROR_RENEW);
            }
        };
        // Runs immediately and then every 30 seconds on its own single-thread scheduler.
        checkingLicenseTask = Executors.newScheduledThreadPool(1)
                .scheduleAtFixedRate(checkTask, 0, 30, TimeUnit.SECONDS);
    }

    @Override
    public void startScheduleCheckingToken(Consumer<SessionExpireSchedule> expirationHandler, Runnable renewHandler) {
        if (checkingTokenTask != null) {
            checkingTokenTask.cancel(true);
            checkingTokenTask = null;
        }
        LogUtil.logInfo("Start checking token task");
        Runnable checkTask = () -> {
            try {
                if (katOneToken == null) {
                    return;
                }
                KatOneJwtToken accessToken = KatOneJwtToken.parseToken(katOneToken.getAccessToken());
                boolean isAccessTokenExpiringSoon = accessToken.isExpiringSoon(TOKEN_BUFFER_MINUTES);
                if (!isAccessTokenExpiringSoon) {
                    return;
                }
    
                String katOneRefreshJwt = katOneToken.getRefreshToken();
                boolean canRenewWithRememberMe = canRenewWithRememberMe();
                // With no refresh token and no usable remember-me key, the session cannot be
                // extended, so the handler receives a schedule carrying no time.
                if (StringUtils.isBlank(katOneRefreshJwt) && !canRenewWithRememberMe) {
                    SessionExpireSchedule schedule = new SessionExpireSchedule(
                            SessionExpireSchedule.Reason.TOKEN_WILL_EXPIRE_AND_NO_WAY_TO_RENEW,
                            ApplicationMessageConstants.TOKEN_WILL_EXPIRE_AND_NO_WAY_TO_RENEW_MESSAGE,
                            Optional.empty());
                    expirationHandler.accept(schedule);
                    return;
                }
    
                KatOneJwtToken refreshToken = KatOneJwtToken.parseToken(katOneRefreshJwt);
    
                // An expired refresh token counts only when remember-me cannot take over;
                // otherwise the renew handler runs and renewTokens chooses the path.
                if (refreshToken.isExpired() && !canRenewWithRememberMe) {
                    SessionExpireSchedule schedule = new SessionExpireSchedule(
                            SessionExpireSchedule.Reason.TOKEN_WILL_EXPIRE_AND_NO_WAY_TO_RENEW,
                            ApplicationMessageConstants.TOKEN_WILL_EXPIRE_AND_NO_WAY_TO_RENEW_MESSAGE,
                            Optional.empty());
    
                    expirationHandler.accept(schedule);
                    return;
                }
    
                renewHandler.run();
            } catch (Exception e) {
            }
        };
        checkingTokenTask = Executors.newScheduledThreadPool(1)
                .scheduleAtFixedRate(checkTask, 0, 30, TimeUnit.SECONDS);
    }

    @Override
    public void endScheduleCheckingLicense() {
        LogUtil.logInfo("Start clean up session");
        if (this.checkingLicenseTask != null) {
            this.checkingLicenseTask.cancel(true);
            LogUtil.logInfo("End check license task");
        }
        LogUtil.logInfo("End clean up session");
    }

    @Override
    public void endScheduleCheckingToken() {
        LogUtil.logInfo("Start clean up token");
        if (this.checkingTokenTask != null) {
            this.checkingTokenTask.cancel(true);
            LogUtil.logInfo("End check token task");
        }
        LogUtil.logInfo("End clean up session");
    }

    @Override
    public boolean isActivated() {
        return isValidLicense(license);
    }

    @Override
    public Date getExpirationOnline(String licenseFeature) throws SessionException {
        Session session = getSession();
        Organization organization = session.getOrganization();
        String feature = Objects.nonNull(licenseFeature) ? licenseFeature : session.getLicenseFeature();
        try {
            return this.adminService.getExpirationOnline(session.getAdminToken(), organization.getId(), feature);
        } catch (URISyntaxException | NetworkErrorException | MalformedContentException e) {
            throw new SessionException(e);
        }
    }

    @Override
    public boolean shouldShowBrowserLoginAvailableDialog() {
        String testOpsServerUrl = this.discoveryManager.getServerUrl(ServerType.TESTOPS);
        
        boolean isOnPremServer = false;
        try {
            URI testOpsUri = new URI(testOpsServerUrl);
            String testOpsHost = testOpsUri.getHost();
            // A malformed URL, or one with no host, gives a null host or an exception and so
            // counts as not on-prem.
            isOnPremServer = !(testOpsHost.endsWith(".katalon.com") || testOpsHost.endsWith(".katalon.io"));
        } catch (Exception e) {
            isOnPremServer = false;
        }
        
        boolean credentialLogin = LoginMethod.CREDENTIAL.equals(ApplicationInfo.getLoginMethod());
        
        if (credentialLogin && (this.discoveryManager.isDiscovered())
                && this.sessionService.shouldShowBrowserLoginAvailableDialog() && isOnPremServer) {
            return true;
        }

        return false;
    }

    @Override
    public void toggleShowBrowserLoginAvailableDialog(boolean shouldDisplay) {
        this.sessionService.setShouldShowBrowserLoginAvailableDialog(shouldDisplay);
    }
    
    /**
     * Valid means the machine id matches, the expiration date (in epoch seconds) has not passed,
     * and the feature manager allows CLI use in CONSOLE mode or GUI use in GUI mode; any other
     * mode returns false.
     */
    private boolean isValidLicense(License license) {
        if (license == null) {
            return false;
        }
        
        boolean isValidMachineId = isValidLicenseMachineId(license);
        
        Date currentDate = new Date();
        Long licenseExpirationDate = license.getExpirationDate();
        Instant instant = Instant.ofEpochSecond(licenseExpirationDate);
        boolean isLicenseExpired = currentDate.after(Date.from(instant));
        
        if (isValidMachineId && !isLicenseExpired) {
            RunningMode runMode = ApplicationRunningMode.get();
            // The feature manager must already be initialized from this license, which is why
            // callers call initFeatures before this check.
            if (runMode == RunningMode.CONSOLE && this.featureManager.canUse(ProductFeature.CLI)) {
                return true;
            }
            if (runMode == RunningMode.GUI && this.featureManager.canUse(ProductFeature.GUI)) {
                return true;
            }
        } else {
            if (!isValidMachineId) {
                logger.error("MachineId invalid!");
            }
            if (isLicenseExpired) {
                logger.error("License expired!");
            }
        }
        
        return false;
    }
    
    private boolean isValidLicenseMachineId(License license) {
        if (license == null) {
            return false;
        }
        String machineId = license.getMachineId();
        if (machineId == null) {
            return false;
        }
        // Either marker value passes regardless of the machine.
        if (MACHINE_ID_KATALON_AMI.contains(machineId)) {
            return true;
        }
        if (MACHINE_ID_BYPASS.equals(machineId)) {
            return true;
        }
        
        // A suffix match suffices: a license machine id "prefix-ABC" passes on a machine whose id
        // is "ABC".
        return machineId.endsWith(MachineUtil.getMachineId());
    }

    /**
     * Used only when discovery has not run; sets the authentication, admin, TESTOPS, plugin store
     * and platform URLs from the user's config.
     */
    private void overrideEndpoints(UserConfig config) {
        if(discoveryManager.isDiscovered()) {
            return;
        }

        discoveryManager.setServerUrl(ServerType.AUTHENTICATION, config.getKeyCloakUrl());
        discoveryManager.setServerUrl(ServerType.ADMIN, config.getServerUrl());
        discoveryManager.setServerUrl(ServerType.TESTOPS, config.getIoServerUrl());
        discoveryManager.setServerUrl(ServerType.PLUGIN_STORE, config.getStoreUrl());
        discoveryManager.setServerUrl(ServerType.PLATFORM, config.getE2eServerUrl());
    }
    
    /**
     * Reads the katOne JWT embedded in the admin token's claims and wraps it as a token without a
     * refresh token; when the admin JWT cannot be parsed or embeds none, the admin token itself is
     * returned.
     */
    private AuthenticationToken parseKatOneToken(AuthenticationToken adminToken) {
        if (adminToken == null) {
            return null;
        }
        
        AdminJwtToken jwtToken = AdminJwtToken.parseToken(adminToken.getAccessToken());
        if (jwtToken == null) {
            return adminToken;
        }
        
        String accessToken = jwtToken.getKatOneJwt();
        if(StringUtils.isEmpty(accessToken)) {
            return adminToken;
        }
        
        return new AuthenticationToken(jwtToken.getKatOneJwt(), null);
    }

    /**
     * Null user values clear the context entries rather than leaving the previous user's values
     * behind.
     */
    private void updateApplicationContext(Session session) {
        ApplicationContext context = ApplicationContext.getInstance();
        User user = session.getUser();
        Organization organization = session.getOrganization();

        context.setUserId(user == null ? null : user.getEmail());
        context.setUserFirstName(user == null ? null : user.getFirstName());
        context.setOrganization(organization);

        if (user != null && user.getTrialExpirationDate() != null) {
            context.setExpirationTrial(Date.from(user.getTrialExpirationDate()
                    .toInstant()));
        } else {
            context.setExpirationTrial(null);
        }
    };

    @Override
    public void resetSession() {
        this.sessionService.reset();
    }

    @Override
    public SessionExpireSchedule.Reason getLastExpireReason() {
        return this.lastExpireReason;
    }

    /**
     * The only writer of lastExpireReason in this class; callers set it when reacting to an
     * expiry.
     */
    public void setLastExpireReason(SessionExpireSchedule.Reason expireReason) {
        this.lastExpireReason = expireReason;
    }

    @Override
    public void clearLastExpireReason() {
        this.lastExpireReason = null;
    }

    @Override
    public LicenseType getLicenseType() {
        if(Objects.isNull(license)) {
            return null;
        }

        return license.getLicenseType();
    }

    @Override
    public RememberedCredential getRememberedCredential() {
        if (!RememberMeOption.isExplicitlyEnabled(this.sessionService.getRememberMeOption())) {
            return null;
        }

        try {
            return this.sessionService.getRememberedCredential();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void clearRememberedCredential() {
        try {
            this.sessionService.clearRememberedCredential();
        } catch (Exception e) {
            return;
        }
    }
}
