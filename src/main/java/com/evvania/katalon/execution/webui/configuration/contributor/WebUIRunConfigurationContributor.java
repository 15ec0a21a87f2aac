/*
 * Makes one web driver type available as a run configuration contributor. Its id and preferred
 * order come from the enum constant's name and its declaration position. It declares no console
 * options, so setting any argument fails. Both getRunConfiguration variants return a new
 * WebUIRunConfiguration for the project directory and disregard any stored description.
 */
package com.evvania.katalon.execution.webui.configuration.contributor;

import com.evvania.katalon.configuration.core.interfaces.IRunConfiguration;
import com.evvania.katalon.core.webui.driver.WebUIDriverType;
import com.evvania.katalon.entity.testsuite.RunConfigurationDescription;
import com.evvania.katalon.execution.configuration.contributor.IRunConfigurationContributor;
import com.evvania.katalon.execution.console.entity.ConsoleOption;
import com.evvania.katalon.execution.core.exceptions.ExecutionException;
import com.evvania.katalon.execution.webui.configuration.WebUIRunConfiguration;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;

/**
 * The run configurations of a web browser, named by its driver type (-browserType=CHROME_DRIVER). A local browser
 * has no console options of its own; a stored description is the browser alone.
 */
public class WebUIRunConfigurationContributor implements IRunConfigurationContributor {

    private final WebUIDriverType driverType;

    public WebUIRunConfigurationContributor(WebUIDriverType driverType) {
        this.driverType = driverType;
    }

    protected WebUIRunConfigurationContributor() {
        // Without a driver type, the contributor stands for TESTCLOUD_DRIVER; the constructor is
        // protected, so only subclasses and this package can use it.
        this(WebUIDriverType.TESTCLOUD_DRIVER);
    }

    @Override
    public String getId() {
        return driverType.name();
    }

    @Override
    public int getPreferredOrder() {
        // Contributors sort in the order WebUIDriverType declares its constants, so reordering
        // that enum reorders them.
        return driverType.ordinal();
    }

    @Override
    public List<ConsoleOption<?>> getConsoleOptionList() {
        return Collections.emptyList();
    }

    @Override
    public List<ConsoleOption<?>> getConsoleOptions(RunConfigurationDescription description) {
        return getConsoleOptionList();
    }

    @Override
    public void setArgumentValue(ConsoleOption<?> consoleOption, String argumentValue) throws Exception {
        // With an empty option list, any option passed here is not one of this contributor's, so
        // every call throws an ExecutionException naming the id and option.
        throw new ExecutionException(getId() + " has no option " + consoleOption.getOption());
    }

    @Override
    public IRunConfiguration getRunConfiguration(String projectDir)
            throws IOException, ExecutionException, InterruptedException, URISyntaxException {
        // A new configuration each call; its driver path is looked up only when its properties are
        // read.
        return new WebUIRunConfiguration(projectDir, driverType);
    }

    /**
     * The run configuration {@link #getRunConfiguration(String)} builds.
     */
    @Override
    public IRunConfiguration getRunConfiguration(String projectDir, RunConfigurationDescription description)
            throws IOException, ExecutionException, InterruptedException, URISyntaxException {
        // The description is not read, since a web browser run has nothing stored beyond its type.
        return getRunConfiguration(projectDir);
    }
}
