/*
 * Base for console options read as Integer; subclasses give name and requiredness.
 */
package com.evvania.katalon.execution.console.entity;

public abstract class IntegerConsoleOption implements ConsoleOption<Integer> {

    @Override
    public Class<Integer> getArgumentType() {
        return Integer.class;
    }
}
