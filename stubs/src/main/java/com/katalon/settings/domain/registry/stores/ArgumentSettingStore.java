/*
 * Stand-in for the maker's settings library (not served): the store that holds the command-line options of a
 * console run for the settings registry.
 */
package com.katalon.settings.domain.registry.stores;

import joptsimple.OptionSet;

public class ArgumentSettingStore {

    private static final ArgumentSettingStore INSTANCE = new ArgumentSettingStore();

    private volatile OptionSet options;

    public static ArgumentSettingStore getInstance() {
        return INSTANCE;
    }

    public void setOptions(OptionSet options) {
        this.options = options;
    }
}
