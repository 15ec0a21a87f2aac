package com.evvania.katalon.entity.testsuite;

import java.util.Map;

/**
 * A stored run configuration: the values a run configuration contributor keeps to build it again.
 */
public class RunConfigurationDescription {

    private Map<String, String> runConfigurationData;

    public Map<String, String> getRunConfigurationData() {
        return runConfigurationData;
    }
}
