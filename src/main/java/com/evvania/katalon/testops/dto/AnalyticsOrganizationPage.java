package com.evvania.katalon.testops.dto;

import com.evvania.katalon.testops.core.model.AnalyticsProject;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The signed-in user as the test-management server knows them: the projects they may work on.
 */
public class AnalyticsOrganizationPage {

    @JsonProperty
    private List<AnalyticsProject> projects;

    public List<AnalyticsProject> getProjects() {
        return projects;
    }
}
