package com.evvania.katalon.testops.core.model;

import com.evvania.katalon.session.core.model.Project;

/**
 * The test-management project a project's runs go to, and whether their reports are uploaded after each run.
 */
public class AnalyticsIntegrationSetting {

    private boolean autoUploadReports;

    private Project project;

    public boolean isAutoUploadReports() {
        return autoUploadReports;
    }

    public void setAutoUploadReports(boolean autoUploadReports) {
        this.autoUploadReports = autoUploadReports;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }
}
