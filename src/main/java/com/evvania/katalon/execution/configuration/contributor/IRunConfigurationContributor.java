package com.evvania.katalon.execution.configuration.contributor;

import com.evvania.katalon.configuration.core.interfaces.IRunConfiguration;
import com.evvania.katalon.entity.testsuite.RunConfigurationDescription;
import com.evvania.katalon.execution.console.entity.ConsoleOption;
import com.evvania.katalon.execution.core.exceptions.ExecutionException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

/**
 * Builds the run configuration that the console's -browserType names by {@link #getId()}, from its console options.
 * Registered as a service under this interface (see ApplicationBootstrap).
 */
public interface IRunConfigurationContributor {

    String getId();

    /**
     * Contributors are asked in this order, lowest first.
     */
    int getPreferredOrder();

    List<ConsoleOption<?>> getConsoleOptionList();

    /**
     * The console options that give back a stored run configuration.
     */
    List<ConsoleOption<?>> getConsoleOptions(RunConfigurationDescription description);

    /**
     * Called for each option of {@link #getConsoleOptionList()} that the command line gives, before the run
     * configuration is built.
     */
    void setArgumentValue(ConsoleOption<?> consoleOption, String argumentValue) throws Exception;

    IRunConfiguration getRunConfiguration(String projectDir)
            throws IOException, ExecutionException, InterruptedException, URISyntaxException;

    IRunConfiguration getRunConfiguration(String projectDir, RunConfigurationDescription description)
            throws IOException, ExecutionException, InterruptedException, URISyntaxException;
}
