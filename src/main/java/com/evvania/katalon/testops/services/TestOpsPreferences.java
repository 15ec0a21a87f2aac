/*
 * Translates between the open project's AnalyticsSettingStore and the AnalyticsSetting the
 * test-management code works with. getSetting builds a setting from the store's fields, and
 * saveSetting writes one back and then saves the store. Both go through getStore, which throws
 * when no project is open. On the way out, the stored project is converted to the session's
 * Project type through Jackson.
 */
package com.evvania.katalon.testops.services;

import com.evvania.katalon.composer.testops.service.AnalyticsSettingStore;
import com.evvania.katalon.session.core.model.Project;
import com.evvania.katalon.testops.core.model.AnalyticsAuthenticationSetting;
import com.evvania.katalon.testops.core.model.AnalyticsIntegrationSetting;
import com.evvania.katalon.testops.core.model.AnalyticsProject;
import com.evvania.katalon.testops.core.model.AnalyticsSetting;
import com.evvania.katalon.testops.core.model.exception.TestOpsException;
import com.evvania.katalon.testops.core.services.ITestOpsPreferences;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * The open project's test-management setting, in its {@link AnalyticsSettingStore}.
 */
@Creatable
public class TestOpsPreferences implements ITestOpsPreferences {

    /**
     * Ignores extra properties, so converting the stored project to Project does not fail on
     * fields that Project lacks.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Override
    public AnalyticsSetting getSetting() throws TestOpsException {
        AnalyticsSettingStore store = getStore();
        // A blank email means no sign-in, so authentication is null rather than a setting with
        // empty fields.
        AnalyticsAuthenticationSetting authentication = StringUtils.isBlank(store.getEmail()) ? null
                : new AnalyticsAuthenticationSetting(store.getServerEndpoint(), store.getEmail(),
                        store.getPassword(), store.getOrganization());
        AnalyticsProject project = store.getProject();
        AnalyticsIntegrationSetting integration = null;
        // Integration is returned only when it is enabled and has a project; enabled without a
        // project reads back as no integration.
        if (store.isIntegrationEnabled() && project != null) {
            integration = new AnalyticsIntegrationSetting();
            // Copies the project field by field through Jackson into the session's Project type.
            integration.setProject(MAPPER.convertValue(project, Project.class));
            integration.setAutoUploadReports(store.isAutoUploadReports());
        }
        return new AnalyticsSetting(authentication, integration);
    }

    @Override
    public void saveSetting(AnalyticsSetting setting) throws TestOpsException {
        AnalyticsSettingStore store = getStore();
        AnalyticsAuthenticationSetting authentication = setting.getAuthentication();
        AnalyticsIntegrationSetting integration = setting.getIntegration();
        try {
            if (authentication == null) {
                // A setting without authentication clears the stored sign-in.
                store.setAuthentication(null, null, null, null);
            } else {
                store.setAuthentication(authentication.getServerUrl(), authentication.getEmail(),
                        authentication.getPassword(), authentication.getOrganization());
            }
            // A null integration clears the project and passes false for auto-upload.
            store.setProject(integration == null ? null : integration.getProject(),
                    integration != null && integration.isAutoUploadReports());
            // The store is saved only after both parts are set; an IOException in this block is
            // rethrown as a TestOpsException.
            store.save();
        } catch (IOException e) {
            throw new TestOpsException(e);
        }
    }

    private static AnalyticsSettingStore getStore() throws TestOpsException {
        AnalyticsSettingStore store = AnalyticsSettingStore.getStore();
        // Null when no project is open.
        if (store == null) {
            throw new TestOpsException("TestOps: open a project first");
        }
        return store;
    }
}
