/*
 * Base for console options read as Boolean; subclasses give name and requiredness.
 */
package com.evvania.katalon.execution.console.entity;

public abstract class BooleanConsoleOption implements ConsoleOption<Boolean> {

    @Override
    public Class<Boolean> getArgumentType() {
        return Boolean.class;
    }
}
