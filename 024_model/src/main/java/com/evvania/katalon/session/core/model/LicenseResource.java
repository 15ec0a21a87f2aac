package com.evvania.katalon.session.core.model;

/**
 * What the server returns for an activation: the licence JWT and the user, organization and account it is for.
 */
public class LicenseResource {

    private String jwtCode;

    private String publicKey;

    private ActivationNotice activationNotice;

    private String feature;

    private User user;

    private Organization organization;

    private Account account;

    public String getJwtCode() {
        return jwtCode;
    }

    public void setJwtCode(String jwtCode) {
        this.jwtCode = jwtCode;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public ActivationNotice getActivationNotice() {
        return activationNotice;
    }

    public void setActivationNotice(ActivationNotice activationNotice) {
        this.activationNotice = activationNotice;
    }

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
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
}
