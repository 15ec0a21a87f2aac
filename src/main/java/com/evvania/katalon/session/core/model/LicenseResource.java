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

    public ActivationNotice getActivationNotice() {
        return activationNotice;
    }

    public String getFeature() {
        return feature;
    }

    public User getUser() {
        return user;
    }

    public Organization getOrganization() {
        return organization;
    }

    public Account getAccount() {
        return account;
    }
}
