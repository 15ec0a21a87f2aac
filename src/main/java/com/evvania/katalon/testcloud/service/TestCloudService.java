/*
 * Answers the cloud-testing controller's queries by passing them to static integration helpers,
 * and builds run configurations for a chosen cloud entity. Environment, mobile device and
 * application lookups need nothing beyond the helper. Tunnels also need the organization held by
 * the analytics setting store. A run configuration is built in four steps: a driver connector is
 * created on the open project's internal settings folder, given the configuration provider's token
 * and the entity, then wrapped together with the session type and execution mode.
 */
package com.evvania.katalon.testcloud.service;

import com.evvania.katalon.composer.testops.service.AnalyticsSettingStore;
import com.evvania.katalon.configuration.core.interfaces.IRunConfiguration;
import com.evvania.katalon.controller.ProjectController;
import com.evvania.katalon.integration.testcloud.driver.TestCloudDriverConnector;
import com.evvania.katalon.integration.testcloud.entity.TestCloudEntity;
import com.evvania.katalon.integration.testcloud.model.APITestCloudEnvironment;
import com.evvania.katalon.integration.testcloud.model.APITestCloudMobileDevice;
import com.evvania.katalon.integration.testcloud.model.APITestCloudTunnel;
import com.evvania.katalon.integration.testcloud.provider.TestCloudConfigurationProvider;
import com.evvania.katalon.integration.testcloud.provider.TestCloudIntegrationRequest;
import com.evvania.katalon.integration.testcloud.util.TestCloudModelParser;
import com.evvania.katalon.session.core.model.Organization;
import com.evvania.katalon.testcloud.configuration.TestCloudRunConfiguration;
import com.evvania.katalon.testcloud.core.model.TestCloudApplication;
import com.evvania.katalon.testcloud.core.model.TestCloudExecutionMode;
import com.evvania.katalon.testcloud.core.model.TestCloudSessionType;
import com.evvania.katalon.testcloud.core.model.exception.TestCloudException;
import com.evvania.katalon.testcloud.core.service.ITestCloudController;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * The cloud devices of the open project's organization, through the cloud device service's API (signed in with
 * the project's or the program's user; see TestCloudConfigurationProvider).
 */
public class TestCloudService implements ITestCloudController {

    /**
     * The folder of the project's settings, where the remote driver settings are kept.
     */
    private static final String SETTINGS_FOLDER = "settings" + File.separator + "internal";

    /**
     * Returns the helper's array directly, with no filtering or copying here.
     */
    @Override
    public APITestCloudEnvironment[] getEnvironments() throws TestCloudException {
        return TestCloudIntegrationRequest.getEnvironments();
    }

    @Override
    public APITestCloudMobileDevice[] getMobileDevices() throws TestCloudException {
        return TestCloudIntegrationRequest.getMobileDevices();
    }

    /**
     * No request is made unless the analytics store exists and holds an organization.
     */
    @Override
    public APITestCloudTunnel[] getTunnels() throws TestCloudException {
        AnalyticsSettingStore store = AnalyticsSettingStore.getStore();
        // Either a missing store or a missing organization leaves this null, so the single check
        // below covers both cases.
        Organization organization = store == null ? null : store.getOrganization();
        if (organization == null) {
            throw new TestCloudException("The project names no organization");
        }
        // Both the email and the organization id come from the store read above.
        return TestCloudIntegrationRequest.getTunnels(store.getEmail(), organization.getId());
    }

    @Override
    public int getOSTimeout(String os) throws TestCloudException {
        // The configurations are read from the provider at call time, and the parser decides what
        // an unknown OS yields.
        return TestCloudModelParser.getOSTimeout(
                TestCloudConfigurationProvider.getInstance().getTestCloudConfigurations(), os);
    }

    @Override
    public TestCloudApplication requestTestCloudApplication(String applicationId) throws TestCloudException {
        // Fetches every application, then keeps the first whose id equals applicationId, or null
        // when none does. applicationId must not be null, because equals is called on it.
        return Arrays.stream(TestCloudIntegrationRequest.getApplications())
                .filter(application -> applicationId.equals(application.getId()))
                .findFirst()
                .orElse(null);
    }

    /**
     * A run configuration of the open project whose connector is signed in and names the entity.
     */
    @Override
    public IRunConfiguration buildRunConfiguration(TestCloudEntity entity, TestCloudSessionType sessionType,
            TestCloudExecutionMode executionMode) throws TestCloudException {
        // This folder is both the base of the connector's settings path and the run
        // configuration's project directory.
        String projectDir = ProjectController.getInstance().getCurrentProject().getFolderLocation();
        try {
            // Example: a project at /work/demo gives /work/demo/settings/internal when the
            // separator is a slash.
            TestCloudDriverConnector connector = new TestCloudDriverConnector(
                    projectDir + File.separator + SETTINGS_FOLDER);
            // The token and the entity are set before the connector is passed to the run
            // configuration.
            connector.setToken(TestCloudConfigurationProvider.getInstance().getToken());
            connector.setTestCloudEntity(entity);
            return new TestCloudRunConfiguration(projectDir, connector, sessionType, executionMode);
        } catch (IOException e) {
            // Only the connector's IOException is caught here; it keeps its message and becomes
            // the cause.
            throw new TestCloudException(e.getMessage(), e);
        }
    }
}
