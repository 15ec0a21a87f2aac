/*
 * Describes a cloud run to the execution side as a name, a project folder, a property map and an
 * optional execution profile. The four-argument constructor supplies the connector, session type
 * and mode that getName and getProperties read. The one-argument form leaves them null, which
 * yields the driver type's name and an empty property map. The execution profile is set separately
 * after construction.
 */
package com.evvania.katalon.testcloud.configuration;

import com.evvania.katalon.configuration.core.interfaces.IRunConfiguration;
import com.evvania.katalon.core.webui.driver.WebUIDriverType;
import com.evvania.katalon.entity.global.ExecutionProfileEntity;
import com.evvania.katalon.execution.webui.driver.RemoteWebDriverConnector;
import com.evvania.katalon.integration.testcloud.driver.TestCloudDriverConnector;
import com.evvania.katalon.testcloud.core.model.TestCloudExecutionMode;
import com.evvania.katalon.testcloud.core.model.TestCloudSessionType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A run on a cloud device: its driver connector (hub URL with the token, capabilities of the chosen environment or
 * device), the session type and how a node is had. Without a connector it is the bare project.
 */
public class TestCloudRunConfiguration implements IRunConfiguration {

    /**
     * The only field fixed at construction.
     */
    private final String projectDir;

    /**
     * Null when the configuration is built with the project folder alone; getName, getProperties
     * and both connector getters then see that null.
     */
    private TestCloudDriverConnector testCloudDriverConnector;

    private TestCloudSessionType sessionType;

    private TestCloudExecutionMode executionMode;

    /**
     * Neither constructor sets this; it stays null until setExecutionProfile is called.
     */
    private ExecutionProfileEntity executionProfile;

    public TestCloudRunConfiguration(String projectDir) {
        this.projectDir = projectDir;
    }

    public TestCloudRunConfiguration(String projectDir, TestCloudDriverConnector testCloudDriverConnector,
            TestCloudSessionType sessionType, TestCloudExecutionMode executionMode) {
        // Delegates so both constructors set the project folder the same way.
        this(projectDir);
        this.testCloudDriverConnector = testCloudDriverConnector;
        this.sessionType = sessionType;
        this.executionMode = executionMode;
    }

    @Override
    public String getName() {
        // With no connector the name is the TESTCLOUD_DRIVER type's string; with one, it is the
        // display name of the connector's cloud entity.
        return testCloudDriverConnector == null ? WebUIDriverType.TESTCLOUD_DRIVER.toString()
                : testCloudDriverConnector.getTestCloudEntity().getDisplayName();
    }

    @Override
    public String getProjectDir() {
        return projectDir;
    }

    /**
     * The driver type, session type and execution mode, and the connector's system properties and capabilities
     * under "drivers".
     */
    @Override
    public Map<String, Object> getProperties() {
        // LinkedHashMap keeps keys in insertion order: the driver type first and "drivers" last.
        Map<String, Object> properties = new LinkedHashMap<>();
        if (testCloudDriverConnector == null) {
            // A bare project gets an empty map, not null.
            return properties;
        }
        properties.put("driverType", testCloudDriverConnector.getDriverType().toString());
        // With a connector present, sessionType and executionMode are read by name, so they must
        // be supplied together with it.
        properties.put("testCloudSessionType", sessionType.name());
        properties.put("testCloudExecutionMode", executionMode.name());
        Map<String, Object> drivers = new LinkedHashMap<>();
        // Under "drivers", "system" holds the connector's system properties and "preferences"
        // holds its user config properties.
        drivers.put("system", testCloudDriverConnector.getSystemProperties());
        drivers.put("preferences", testCloudDriverConnector.getUserConfigProperties());
        properties.put("drivers", drivers);
        return properties;
    }

    @Override
    public ExecutionProfileEntity getExecutionProfile() {
        return executionProfile;
    }

    public void setExecutionProfile(ExecutionProfileEntity executionProfile) {
        this.executionProfile = executionProfile;
    }

    public TestCloudDriverConnector getTestCloudDriverConnector() {
        return testCloudDriverConnector;
    }

    public RemoteWebDriverConnector getRemoteDriverConnector() {
        // Returns the same connector, typed as a RemoteWebDriverConnector for callers that need
        // only that type.
        return testCloudDriverConnector;
    }
}
