package com.evvania.katalon.session.core.model;

import java.util.List;

public class UserInfo {

    private List<Organization> organizations;

    private UserConfig configs;

    public List<Organization> getOrganizations() {
        return organizations;
    }

    public void setOrganizations(List<Organization> organizations) {
        this.organizations = organizations;
    }

    public UserConfig getConfigs() {
        return configs;
    }

    public void setConfigs(UserConfig configs) {
        this.configs = configs;
    }
}
