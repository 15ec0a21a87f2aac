package com.evvania.katalon.integration.azure.setting;

import com.evvania.katalon.controller.ReportController;
import com.evvania.katalon.core.configuration.RunConfiguration;
import com.evvania.katalon.core.logging.model.TestSuiteLogRecord;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Finds the Azure test configurations a suite's run is submitted for.
 */
public class ExecutionMappingUtil {

    private ExecutionMappingUtil() {
    }

    /**
     * The configurations of the mappings of the run configuration the suite ran with (from its execution settings)
     * and of the mappings for all run configurations, each once.
     */
    public static List<Integer> getSuitableConfigurations(TestSuiteLogRecord suiteLogRecord,
            List<TestConfigurationMapping> mappings) {
        File executionSettingFile = ReportController.getInstance().getExecutionSettingFile(suiteLogRecord.getLogFolder());
        String runConfiguration = null;
        if (executionSettingFile.isFile()) {
            RunConfiguration.setExecutionSettingFile(executionSettingFile.getAbsolutePath());
            runConfiguration = Objects.toString(RunConfiguration.getProperty("Name"), null);
        }
        String ranWith = runConfiguration;
        return mappings.stream()
                .filter(mapping -> TestConfigurationMapping.ALL.equalsIgnoreCase(mapping.getRunConfiguration())
                        || mapping.getRunConfiguration() != null
                                && mapping.getRunConfiguration().equalsIgnoreCase(ranWith))
                .map(TestConfigurationMapping::getAzureTestConfigurationId).filter(Objects::nonNull).distinct()
                .collect(Collectors.toList());
    }
}
