package com.evvania.katalon.execution.console.entity;

/**
 * An option of the console runner, given as -name=value.
 */
public interface ConsoleOption<T> {

    String getOption();

    /**
     * The type the value is read as; a value that does not read as it is a wrong argument.
     */
    Class<T> getArgumentType();

    /**
     * The value this option stands for when a contributor hands it out, e.g. to repeat a stored run.
     */
    default T getValue() {
        return null;
    }

    boolean isRequired();
}
