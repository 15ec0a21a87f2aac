/*
 * Base for console options taken as plain strings; subclasses give the rest.
 */
package com.evvania.katalon.execution.console.entity;

public abstract class StringConsoleOption implements ConsoleOption<String> {

    @Override
    public Class<String> getArgumentType() {
        return String.class;
    }
}
