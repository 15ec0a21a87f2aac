/*
 * A mutable bean that gathers the signed-in state. The tokens, identity, organization, licence and
 * licence feature can be both read and written. The host, user key, machine, session id,
 * operating-system and product fields have setters only, so this class cannot read them back.
 * Setters store the given reference as it is.
 */
package com.evvania.katalon.session.core.model;

/**
 * A snapshot of the signed-in state: tokens, user, organization, licence and the machine it runs on.
 */
public class Session {

    /**
     * The token from the sign-in server; AdminService can exchange its access token for an admin
     * token, sent with the "access_token_" prefix.
     */
    private AuthenticationToken katOneToken;

    /**
     * The kind of token AdminService sends as the bearer on user-information, API-key, licence and
     * expiration calls.
     */
    private AuthenticationToken adminToken;

    private String idpType;

    private String subdomain;

    private String contextAction;

    /**
     * Holds the e-mail, first name and trial expiration date.
     */
    private User user;

    private Organization organization;

    private Account account;

    /**
     * Holds the organizations, server addresses and projects that the admin server's users/me
     * request returns.
     */
    private UserInfo userInfo;

    private License license;

    private String licenseFeature;

    private String hostname;

    private String userKey;

    private String machineId;

    private String sessionId;

    private String os;

    private String osArch;

    private String osType;

    private String osVersion;

    private String katType;

    private String katVersion;

    /**
     * Either KSE (the studio) or ENGINE (the console engine).
     */
    private KatalonPackage katalonPackage;

    private String katalonEdition;

    public AuthenticationToken getKatOneToken() {
        return katOneToken;
    }

    public void setKatOneToken(AuthenticationToken katOneToken) {
        this.katOneToken = katOneToken;
    }

    public AuthenticationToken getAdminToken() {
        return adminToken;
    }

    public void setAdminToken(AuthenticationToken adminToken) {
        this.adminToken = adminToken;
    }

    public String getIdpType() {
        return idpType;
    }

    public void setIdpType(String idpType) {
        this.idpType = idpType;
    }

    public String getSubdomain() {
        return subdomain;
    }

    public void setSubdomain(String subdomain) {
        this.subdomain = subdomain;
    }

    public String getContextAction() {
        return contextAction;
    }

    public void setContextAction(String contextAction) {
        this.contextAction = contextAction;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public License getLicense() {
        return license;
    }

    public void setLicense(License license) {
        this.license = license;
    }

    public String getLicenseFeature() {
        return licenseFeature;
    }

    public void setLicenseFeature(String licenseFeature) {
        this.licenseFeature = licenseFeature;
    }

    /**
     * From here down, the fields are write-only through this class: each setter has no matching
     * getter.
     */
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setOsArch(String osArch) {
        this.osArch = osArch;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setKatType(String katType) {
        this.katType = katType;
    }

    public void setKatVersion(String katVersion) {
        this.katVersion = katVersion;
    }

    public void setKatalonPackage(KatalonPackage katalonPackage) {
        this.katalonPackage = katalonPackage;
    }

    public void setKatalonEdition(String katalonEdition) {
        this.katalonEdition = katalonEdition;
    }
}
