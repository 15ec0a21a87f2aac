/*
 * Holds the settings of one prompt run and cannot be changed after construction. Jackson writes
 * each field under the key given in its annotation.
 */
package com.evvania.katalon.ai.core.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Which of the platform's prompts to run, for which client, with which input values.
 */
public class Configuration {

    /**
     * The Java name differs from the key sent: this field is written as "id".
     */
    @JsonProperty("id")
    private final String configurationId;

    @JsonProperty("promptId")
    private final String promptId;

    /**
     * The constructor keeps the caller's map itself, so later changes the caller makes to that map
     * show through.
     */
    @JsonProperty("inputParameters")
    private final Map<String, String> inputParameters;

    public Configuration(String configurationId, String promptId, Map<String, String> inputParameters) {
        this.configurationId = configurationId;
        this.promptId = promptId;
        this.inputParameters = inputParameters;
    }

    public String getConfigurationId() {
        return configurationId;
    }

    public String getPromptId() {
        return promptId;
    }

    public Map<String, String> getInputParameters() {
        return inputParameters;
    }
}
