/*
 * Stand-in for the maker's settings library (not served): the store that holds the command-line options of a
 * console run for the settings registry, and the settings that "--config -name=value ..." gives for the run.
 */
package com.katalon.settings.domain.registry.stores;

import java.util.List;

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

    /**
     * The value of the last "-name=value" after "--config"; null when the run gives none.
     */
    public String getConfigValue(String name) {
        List<?> arguments = options == null ? List.of() : options.nonOptionArguments();
        int config = arguments.indexOf("--config");
        String value = null;
        for (Object argument : config < 0 ? List.of() : arguments.subList(config + 1, arguments.size())) {
            if (String.valueOf(argument).startsWith("-" + name + "=")) {
                value = String.valueOf(argument).substring(name.length() + 2);
            }
        }
        return value;
    }
}
