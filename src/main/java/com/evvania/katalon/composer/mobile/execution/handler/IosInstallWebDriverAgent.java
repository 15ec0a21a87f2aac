package com.evvania.katalon.composer.mobile.execution.handler;

import com.evvania.katalon.core.webui.util.OSUtil;

import org.eclipse.swt.widgets.Shell;

/**
 * Builds Appium's WebDriverAgent for iOS devices on a Mac (with the signing set up in Xcode) through the XCUITest
 * driver's script, and shows how it went.
 */
public class IosInstallWebDriverAgent {

    private static final String BUILD_COMMAND = "appium driver run xcuitest build-wda";

    public boolean canExecute() {
        return OSUtil.isMac();
    }

    public void execute(Shell shell) {
        IosInstallDependenciesHandler.runInstaller(shell, "Build WebDriverAgent", BUILD_COMMAND);
    }
}
