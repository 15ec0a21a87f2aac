package com.evvania.katalon.execution.webui.configuration;

import com.evvania.katalon.configuration.core.interfaces.IRunConfiguration;
import com.evvania.katalon.core.webui.driver.WebUIDriverType;
import com.evvania.katalon.entity.file.IFileEntity;
import com.evvania.katalon.execution.webui.driver.WebDriverUpdateManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A run in a local browser, through the driver executable the driver update manager resolves (and, in a console
 * run that allows it, updates to the browser).
 */
public class WebUIRunConfiguration implements IRunConfiguration {

    private final String projectDir;

    private final WebUIDriverType driverType;

    public WebUIRunConfiguration(String projectDir, WebUIDriverType driverType) {
        this.projectDir = projectDir;
        this.driverType = driverType;
    }

    @Override
    public String getName() {
        return driverType.name();
    }

    @Override
    public String getProjectDir() {
        return projectDir;
    }

    /**
     * The driver type and the path of its driver executable.
     */
    @Override
    public Map<String, Object> getProperties() {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("driverType", driverType.name());
        properties.put("driverPath", getDriverPath());
        return properties;
    }

    private String getDriverPath() {
        switch (driverType) {
            case CHROME_DRIVER:
                return WebDriverUpdateManager.getInstance().getChromeDriverPath();
            case FIREFOX_DRIVER:
                return WebDriverUpdateManager.getInstance().getGeckoDriverPath();
            default:
                return WebDriverUpdateManager.getInstance().getEdgeChromiumDriverPath();
        }
    }

    @Override
    public IFileEntity getExecutionProfile() {
        return null;
    }
}
