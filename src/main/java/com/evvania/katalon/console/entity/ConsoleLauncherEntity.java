package com.evvania.katalon.console.entity;

import com.evvania.katalon.execution.collector.ContributionCollector;
import com.evvania.katalon.execution.constants.ExecutionMessageConstants;
import com.evvania.katalon.execution.console.entity.ConsoleOption;
import com.evvania.katalon.execution.exception.InvalidConsoleArgumentException;
import com.evvania.katalon.execution.exception.InvalidConsoleArgumentException.ConsoleArgument;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import joptsimple.OptionException;
import joptsimple.OptionParser;
import joptsimple.OptionSet;

/**
 * The arguments of a console run, given as -name=value, and the options read from them. Options the runner does
 * not know are kept among the non-option arguments.
 */
public class ConsoleLauncherEntity {

    public static final String MODE_OPTION = "mode";

    public static final String PROJECT_PATH_OPTION = "projectPath";

    public static final String TEST_SUITE_PATH_OPTION = "testSuitePath";

    public static final String BROWSER_TYPE_OPTION = "browserType";

    public static final String REPORT_FOLDER_OPTION = "reportFolder";

    public static final String PROPERTIES_FILE_OPTION = "propertiesFile";

    public static final String API_KEY_OPTION = "apiKey";

    private static final String[] CONSOLE_OPTIONS = { MODE_OPTION, PROJECT_PATH_OPTION, TEST_SUITE_PATH_OPTION,
            BROWSER_TYPE_OPTION, REPORT_FOLDER_OPTION, PROPERTIES_FILE_OPTION, API_KEY_OPTION };

    private final List<String> arguments;

    private OptionSet options;

    public ConsoleLauncherEntity(String[] arguments) throws InvalidConsoleArgumentException {
        this.arguments = new ArrayList<>(Arrays.asList(arguments));
        updateOptions();
    }

    public OptionSet getOptions() {
        return options;
    }

    /**
     * Adds arguments after the given ones, e.g. those of an arguments file.
     */
    public void addArguments(List<String> moreArguments) {
        arguments.addAll(moreArguments);
    }

    /**
     * Reads the options again from the arguments, with the console options of the contributors and integrations
     * registered now.
     */
    public void updateOptions() throws InvalidConsoleArgumentException {
        OptionParser parser = new OptionParser(false);
        parser.allowsUnrecognizedOptions();
        for (String option : CONSOLE_OPTIONS) {
            parser.accepts(option).withRequiredArg();
        }
        for (ConsoleOption<?> option : ContributionCollector.getConsoleOptions()) {
            parser.accepts(option.getOption()).withRequiredArg().ofType(option.getArgumentType());
        }
        try {
            options = parser.parse(arguments.toArray(new String[0]));
        } catch (OptionException e) {
            throw invalidOption(e);
        }
    }

    /**
     * The value of an option as text; null when it is not given.
     */
    public String getOptionValue(String option) throws InvalidConsoleArgumentException {
        try {
            Object value = options.valueOf(option);
            return value == null ? null : String.valueOf(value);
        } catch (OptionException e) {
            throw invalidOption(e);
        }
    }

    private static InvalidConsoleArgumentException invalidOption(OptionException e) {
        ConsoleArgument argument = e.options().contains(PROJECT_PATH_OPTION) ? ConsoleArgument.PROJECT
                : ConsoleArgument.OPTION;
        return new InvalidConsoleArgumentException(argument,
                MessageFormat.format(ExecutionMessageConstants.CONSOLE_INVALID_OPTION, e.getMessage()));
    }
}
