package com.evvania.katalon.api.model.ai;

import java.util.Map;

/**
 * What to generate for: the selected endpoint, lower-case method to path.
 */
public class GeneratedArtifactConfig {

    private Map<String, String> selectedApiEndpoint;

    public void setSelectedApiEndpoint(Map<String, String> selectedApiEndpoint) {
        this.selectedApiEndpoint = selectedApiEndpoint;
    }
}
