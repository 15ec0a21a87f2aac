package com.evvania.katalon.console.handlers;

import joptsimple.OptionSet;

/**
 * The options of this console run, published for the parts that are not handed them.
 */
public class ArgumentOptionsHandler {

    private static final ArgumentOptionsHandler INSTANCE = new ArgumentOptionsHandler();

    private volatile OptionSet options;

    private ArgumentOptionsHandler() {
    }

    public static ArgumentOptionsHandler getInstance() {
        return INSTANCE;
    }

    public OptionSet getOptions() {
        return options;
    }

    public void setOptions(OptionSet options) {
        this.options = options;
    }
}
