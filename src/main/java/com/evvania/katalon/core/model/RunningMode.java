package com.evvania.katalon.core.model;

/**
 * How the application runs: the studio's windows or the console runner.
 */
public enum RunningMode {
    GUI,
    CONSOLE
}
