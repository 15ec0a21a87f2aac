/*
 * Sorts an Appium start-up error message into one of three cases. It tests the message against two
 * case-insensitive regular expressions in a fixed order, and falls back to UNDEFINED when neither
 * matches or the message is null.
 */
package com.evvania.katalon.composer.mobile.objectspy.util;

import java.util.regex.Pattern;

/**
 * Tells from an Appium error why an app could not be started on an iOS device.
 */
public class IOSIssueDetective {

    public enum StartIOSErrorType {
        DEPENDENCIES, WEB_DRIVER_AGENT, UNDEFINED
    }

    private static final Pattern DEPENDENCIES = Pattern.compile(
            "(?i)(carthage|ios-deploy|idevice\\w*|xcode-select|command not found|not installed|could not find (a )?driver)");

    private static final Pattern WEB_DRIVER_AGENT = Pattern.compile("(?i)(webdriveragent|xcodebuild failed|wda)");

    private IOSIssueDetective() {
    }

    public static StartIOSErrorType detectIssueFromMessage(String message) {
        if (message == null) {
            return StartIOSErrorType.UNDEFINED;
        }
        // The WebDriverAgent check comes first, so a message that matches both patterns counts as
        // WEB_DRIVER_AGENT. For example, "xcodebuild failed: carthage not installed" gives
        // WEB_DRIVER_AGENT.
        if (WEB_DRIVER_AGENT.matcher(message).find()) {
            return StartIOSErrorType.WEB_DRIVER_AGENT;
        }
        return DEPENDENCIES.matcher(message).find() ? StartIOSErrorType.DEPENDENCIES : StartIOSErrorType.UNDEFINED;
    }
}
