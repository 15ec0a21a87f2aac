package com.evvania.katalon.execution.exception;

/**
 * A console argument that is missing or wrong; the argument it concerns chooses the exit code.
 */
public class InvalidConsoleArgumentException extends Exception {

    private static final long serialVersionUID = 1L;

    public enum ConsoleArgument {
        PROJECT, TEST_SUITE, REPORT, PROPERTIES_FILE, OPTION
    }

    private final ConsoleArgument argument;

    public InvalidConsoleArgumentException(ConsoleArgument argument, String message) {
        super(message);
        this.argument = argument;
    }

    public ConsoleArgument getArgument() {
        return argument;
    }
}
