/*
 * Turns the arguments file named by -propertiesFile into extra console arguments and appends them
 * to the launcher entity. The file is read as UTF-8 Java properties, and each entry name=value
 * becomes -name=value, so browserType=Chrome becomes -browserType=Chrome. An entry is skipped when
 * the options as last parsed already have that name, which keeps a command-line value. The
 * appended arguments only show up in getOptions after the caller runs updateOptions again, because
 * addArguments only extends the argument list. Without -propertiesFile nothing is read or added,
 * and an unreadable file becomes a PROPERTIES_FILE argument error that carries the I/O error text.
 */
package com.evvania.katalon.console.handlers;

import com.evvania.katalon.console.entity.ConsoleLauncherEntity;
import com.evvania.katalon.execution.constants.ExecutionMessageConstants;
import com.evvania.katalon.execution.exception.InvalidConsoleArgumentException;
import com.evvania.katalon.execution.exception.InvalidConsoleArgumentException.ConsoleArgument;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Reads the arguments file that -propertiesFile names: Java properties, each "name=value" standing for the argument
 * -name=value. An argument given on the command line wins over the file.
 */
public class FileReader {

    private FileReader() {
    }

    public static void readArgumentFromFile(ConsoleLauncherEntity consoleLauncherEntity)
            throws InvalidConsoleArgumentException {
        String propertiesFile = consoleLauncherEntity.getOptionValue(ConsoleLauncherEntity.PROPERTIES_FILE_OPTION);
        if (propertiesFile == null) {
            return;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(propertiesFile), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            throw new InvalidConsoleArgumentException(ConsoleArgument.PROPERTIES_FILE,
                    MessageFormat.format(ExecutionMessageConstants.CONSOLE_INVALID_PROPERTIES_FILE, propertiesFile)
                            + ": " + e);
        }
        List<String> arguments = new ArrayList<>();
        for (String name : properties.stringPropertyNames()) {
            if (!consoleLauncherEntity.getOptions().has(name)) {
                arguments.add("-" + name + "=" + properties.getProperty(name));
            }
        }
        consoleLauncherEntity.addArguments(arguments);
    }
}
