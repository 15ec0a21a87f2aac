package com.evvania.katalon.session.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Organization {

    private Long id;

    private Long accountId;

    private String accountUuid;

    private String role;

    @JsonProperty
    private boolean samlSSO;

    @JsonProperty
    private boolean strictDomain;

    @JsonProperty
    private boolean kreLicense;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAccountId() {
        return accountId;
    }

    public String getAccountUuid() {
        return accountUuid;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * Whether the organization signs its users in through SAML single sign-on.
     */
    public boolean isSamlSSO() {
        return samlSSO;
    }

    /**
     * Whether only users of the organization's own e-mail domains may join it.
     */
    public boolean isStrictDomain() {
        return strictDomain;
    }

    /**
     * Whether the organization holds licences of the console runtime.
     */
    public boolean hasKreLicense() {
        return kreLicense;
    }
}
