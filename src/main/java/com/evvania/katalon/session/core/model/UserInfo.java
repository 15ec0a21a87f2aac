/*
 * Holds what the admin server's users/me request returns: the user's organizations, the configured
 * server addresses and the projects the user may work on.
 */
package com.evvania.katalon.session.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class UserInfo {

    private List<Organization> organizations;

    private UserConfig configs;

    @JsonProperty
    private List<Project> projects;

    public List<Organization> getOrganizations() {
        return organizations;
    }

    public UserConfig getConfigs() {
        return configs;
    }

    public List<Project> getProjects() {
        return projects;
    }
}
