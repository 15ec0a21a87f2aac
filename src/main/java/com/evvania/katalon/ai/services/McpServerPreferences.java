/*
 * Reads the file again on each getConfig call, with nothing cached, and saveConfig replaces the
 * whole file with the given object.
 */
package com.evvania.katalon.ai.services;

import com.evvania.katalon.ai.core.model.config.McpServerConfiguration;
import com.evvania.katalon.ai.core.model.exception.StudioAssistLoadingConfigException;
import com.evvania.katalon.ai.core.model.exception.StudioAssistSavingConfigException;
import com.evvania.katalon.ai.core.preferences.IMcpServerPreferences;
import com.evvania.katalon.constants.GlobalStringConstants;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Keeps the studio's MCP server configuration as JSON in the user's application folder (mcp-server.json),
 * e.g. {"port":47123,"authenticationEnabled":false,"token":""}; defaults without the file.
 */
@Creatable
public class McpServerPreferences implements IMcpServerPreferences {

    /**
     * Unknown keys are ignored, so a file with extra fields still loads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .enable(SerializationFeature.INDENT_OUTPUT);

    @Override
    public McpServerConfiguration getConfig() throws StudioAssistLoadingConfigException {
        File file = getFile();
        // A directory at that path also yields the defaults.
        if (!file.isFile()) {
            return new McpServerConfiguration();
        }
        try {
            return MAPPER.readValue(file, McpServerConfiguration.class);
        } catch (IOException e) {
            throw new StudioAssistLoadingConfigException("Cannot read " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * Writes through this instance run one at a time, while reads take no lock.
     */
    @Override
    public synchronized void saveConfig(McpServerConfiguration config) throws StudioAssistSavingConfigException {
        File file = getFile();
        try {
            // The result of mkdirs is not checked. If the folder is still missing, writeValue's
            // IOException reports it.
            file.getParentFile().mkdirs();
            MAPPER.writeValue(file, config);
        } catch (IOException e) {
            throw new StudioAssistSavingConfigException("Cannot write " + file + ": " + e.getMessage(), e);
        }
    }

    private static File getFile() {
        return new File(GlobalStringConstants.APP_USER_DIR_LOCATION, "mcp-server.json");
    }
}
