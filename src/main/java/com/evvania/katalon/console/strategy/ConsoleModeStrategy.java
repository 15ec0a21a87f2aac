package com.evvania.katalon.console.strategy;

import com.evvania.katalon.console.entity.ConsoleLauncherEntity;

/**
 * What the console runner does in one of its modes.
 */
public interface ConsoleModeStrategy {

    /**
     * @return the exit code of the console run
     */
    int execute(ConsoleLauncherEntity consoleLauncherEntity) throws Exception;
}
