package com.evvania.katalon.testcloud.core.service;

import com.evvania.katalon.configuration.core.interfaces.IRunConfiguration;
import com.evvania.katalon.integration.testcloud.entity.TestCloudEntity;
import com.evvania.katalon.integration.testcloud.model.APITestCloudEnvironment;
import com.evvania.katalon.integration.testcloud.model.APITestCloudMobileDevice;
import com.evvania.katalon.integration.testcloud.model.APITestCloudTunnel;
import com.evvania.katalon.testcloud.core.model.TestCloudApplication;
import com.evvania.katalon.testcloud.core.model.TestCloudExecutionMode;
import com.evvania.katalon.testcloud.core.model.TestCloudSessionType;
import com.evvania.katalon.testcloud.core.model.exception.TestCloudException;

/**
 * The cloud devices of the signed-in user's organization, and the run configurations that run on them. Registered
 * as a service under this interface (see ApplicationBootstrap).
 */
public interface ITestCloudController {

    APITestCloudEnvironment[] getEnvironments() throws TestCloudException;

    /**
     * The mobile devices that can be had now.
     */
    APITestCloudMobileDevice[] getMobileDevices() throws TestCloudException;

    /**
     * The tunnels the signed-in user runs for the organization.
     */
    APITestCloudTunnel[] getTunnels() throws TestCloudException;

    /**
     * Minutes a node of the operating system may take to start.
     */
    int getOSTimeout(String os) throws TestCloudException;

    /**
     * The uploaded app with the id; null when there is none.
     */
    TestCloudApplication requestTestCloudApplication(String applicationId) throws TestCloudException;

    IRunConfiguration buildRunConfiguration(TestCloudEntity entity, TestCloudSessionType sessionType,
            TestCloudExecutionMode executionMode) throws TestCloudException;
}
