package com.evvania.katalon.core.appium.driver;

/**
 * Gets each line an Appium server appends to its log.
 */
public interface AppiumLogListener {

    void onLog(String line);
}
