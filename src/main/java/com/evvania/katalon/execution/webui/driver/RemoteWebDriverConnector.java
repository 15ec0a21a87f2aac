package com.evvania.katalon.execution.webui.driver;

import com.evvania.katalon.core.driver.DriverType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A driver of a remote server (a Selenium hub or an Appium server). Its settings are kept in the configuration
 * folder: the server URL and the capabilities the user adds to each session.
 */
public abstract class RemoteWebDriverConnector {

    /**
     * The settings file in the configuration folder: "remoteServerUrl", "remoteWebDriverType", and the user's
     * capabilities as the other entries.
     */
    private static final String SETTINGS_FILE_NAME = "com.evvania.katalon.core.webui.remote.properties";

    private static final String REMOTE_SERVER_URL = "remoteServerUrl";

    private static final String REMOTE_WEB_DRIVER_TYPE = "remoteWebDriverType";

    public enum RemoteWebDriverConnectorType {
        Selenium, Appium
    }

    protected RemoteWebDriverConnectorType remoteWebDriverConnectorType = RemoteWebDriverConnectorType.Selenium;

    private String remoteServerUrl;

    private final Map<String, Object> userConfigProperties = new LinkedHashMap<>();

    public RemoteWebDriverConnector(String configurationFolderPath) throws IOException {
        File settings = new File(configurationFolderPath, SETTINGS_FILE_NAME);
        if (!settings.isFile()) {
            return;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(settings)) {
            properties.load(in);
        }
        for (String name : properties.stringPropertyNames()) {
            String value = properties.getProperty(name);
            if (name.equals(REMOTE_SERVER_URL)) {
                remoteServerUrl = value;
            } else if (name.equals(REMOTE_WEB_DRIVER_TYPE)) {
                remoteWebDriverConnectorType = RemoteWebDriverConnectorType.valueOf(value);
            } else {
                userConfigProperties.put(name, value);
            }
        }
    }

    public String getRemoteServerUrl() {
        return remoteServerUrl;
    }

    public void setRemoteServerUrl(String remoteServerUrl) {
        this.remoteServerUrl = remoteServerUrl;
    }

    public abstract DriverType getDriverType();

    /**
     * The system properties of a run with this driver: the kind of server. A connector adds how it reaches it.
     */
    public Map<String, Object> getSystemProperties() {
        Map<String, Object> systemProperties = new HashMap<>();
        systemProperties.put(REMOTE_WEB_DRIVER_TYPE, remoteWebDriverConnectorType.name());
        return systemProperties;
    }

    /**
     * The capabilities of each session; the map itself, so what is put into it goes to the run.
     */
    public Map<String, Object> getUserConfigProperties() {
        return userConfigProperties;
    }
}
