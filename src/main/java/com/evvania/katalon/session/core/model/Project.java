package com.evvania.katalon.session.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A test-management project the user may work on, with the account and organization it belongs to.
 */
public class Project {

    @JsonProperty
    private Long id;

    @JsonProperty
    private Long accountId;

    @JsonProperty
    private Long organizationId;

    public Long getId() {
        return id;
    }

    public Long getAccountId() {
        return accountId;
    }

    public Long getOrganizationId() {
        return organizationId;
    }
}
