package com.evvania.katalon.core.webui.driver;

import com.evvania.katalon.core.driver.DriverType;

/**
 * The web browsers a run can drive: local ones through their driver executables, and the cloud's.
 */
public enum WebUIDriverType implements DriverType {
    CHROME_DRIVER, FIREFOX_DRIVER, EDGE_CHROMIUM_DRIVER, TESTCLOUD_DRIVER
}
