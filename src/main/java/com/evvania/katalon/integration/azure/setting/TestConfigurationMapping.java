/*
 * Pairs a run configuration name with an Azure test configuration id; both fields have setters,
 * and Gson writes and reads lists of these in the settings store.
 */
package com.evvania.katalon.integration.azure.setting;

/**
 * The Azure test configuration the runs of a run configuration (e.g. "Chrome", or {@link #ALL} of them) are
 * submitted for.
 */
public class TestConfigurationMapping {

    /**
     * Compared ignoring case in ExecutionMappingUtil, so "all" also applies to every run
     * configuration.
     */
    public static final String ALL = "All";

    private String runConfiguration;

    /**
     * Boxed so it can be null, as in the default mapping; a null id adds no configuration.
     */
    private Integer azureTestConfigurationId;

    public TestConfigurationMapping(String runConfiguration, Integer azureTestConfigurationId) {
        this.runConfiguration = runConfiguration;
        this.azureTestConfigurationId = azureTestConfigurationId;
    }

    public String getRunConfiguration() {
        return runConfiguration;
    }

    public void setRunConfiguration(String runConfiguration) {
        this.runConfiguration = runConfiguration;
    }

    public Integer getAzureTestConfigurationId() {
        return azureTestConfigurationId;
    }

    public void setAzureTestConfigurationId(Integer azureTestConfigurationId) {
        this.azureTestConfigurationId = azureTestConfigurationId;
    }

    @Override
    public String toString() {
        // Null parts print as "null", so the default mapping shows "All -> null".
        return runConfiguration + " -> " + azureTestConfigurationId;
    }
}
