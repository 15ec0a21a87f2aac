/*
 * A mutable bean for the licensing server, filled through setters, with every field null until
 * set. It carries the machine and session ids, version, host name, package, licence type, and the
 * organization, identity-provider type and subdomain.
 */
package com.evvania.katalon.session.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The body of a licence activation or release; the admin token goes in the Authorization header.
 */
public class ActivationRequest {

    private String machineId;

    private String sessionId;

    private String katalonVersion;

    private String hostname;

    private KatalonPackage katalonPackage;

    private String licenseType;

    private AuthenticationToken adminToken;

    private String organizationId;

    private String idpType;

    private String subdomain;

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getKatalonVersion() {
        return katalonVersion;
    }

    public void setKatalonVersion(String katalonVersion) {
        this.katalonVersion = katalonVersion;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public KatalonPackage getKatalonPackage() {
        return katalonPackage;
    }

    public void setKatalonPackage(KatalonPackage katalonPackage) {
        this.katalonPackage = katalonPackage;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    /**
     * With only the getter annotated, Jackson ignores the whole property. The token is left out
     * when the body is written and not filled in when one is read, so setAdminToken is the only
     * way to set it.
     */
    @JsonIgnore
    public AuthenticationToken getAdminToken() {
        return adminToken;
    }

    public void setAdminToken(AuthenticationToken adminToken) {
        this.adminToken = adminToken;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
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
}
