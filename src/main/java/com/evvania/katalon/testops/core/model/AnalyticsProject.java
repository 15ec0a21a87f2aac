package com.evvania.katalon.testops.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A test-management project, with the team and the account it belongs to.
 */
public class AnalyticsProject {

    @JsonProperty
    private Long id;

    @JsonProperty
    private String name;

    @JsonProperty
    private Long teamId;

    @JsonProperty
    private Long accountId;

    @JsonProperty
    private Long organizationId;

    public Long getId() {
        return id;
    }

    public Long getTeamId() {
        return teamId;
    }

    public Long getAccountId() {
        return accountId;
    }
}
