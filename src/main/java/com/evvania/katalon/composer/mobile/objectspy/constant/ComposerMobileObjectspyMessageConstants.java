package com.evvania.katalon.composer.mobile.objectspy.constant;

/**
 * Labels and messages of the mobile object spy.
 */
public class ComposerMobileObjectspyMessageConstants {

    public static final String DIA_TITLE_MOBILE_OBJECT_SPY = "Mobile Object Spy";

    public static final String BTN_CAPTURE_OBJECT = "Capture Object";

    public static final String BTN_ADD_TO_OBJECT_REPOSITORY = "Add to Object Repository";

    public static final String BTN_SAVE_SCREENSHOT = "Save Screenshot";

    public static final String BTN_REFRESH = "Refresh";

    public static final String BTN_TROUBLESHOOT = "Troubleshoot";

    public static final String BTN_KEEP_BOTH = "Keep Both";

    public static final String BTN_REPLACE = "Replace";

    public static final String DIA_ERROR_MSG_CANNOT_START_APPLICATION = "Unable to start the application on the device.";

    public static final String DIA_ERROR_MSG_DEPENDENCIES_ERROR_WHEN_STARTING = "Some tools that iOS testing needs are missing. "
            + "Press OK to install them (Homebrew, Node.js, Carthage and Appium); this takes a few minutes.";

    public static final String DIA_ERROR_MSG_WEBDRIVERAGENT_ERROR_WHEN_STARTING = "WebDriverAgent could not be built or "
            + "started on the device. Press OK to build it again with your signing settings in Xcode.";

    public static final String DIA_TILTE_INSTALLATION_INSTRUCTION = "Installation Instruction";

    public static final String DIA_TITLE_ADD_TO_OBJECT_REPOSITORY = "Add Elements to Object Repository";

    public static final String MSG_TAKE_SCREENSHOT_PERMISSION = "You do not have permission to write into this folder.";

    public static final String MSG_TAKE_SCREENSHOT_SUCCESS = "The screenshot will be saved to this file.";

    /**
     * {0} the file name, {1} its extension.
     */
    public static final String MSG_TAKE_SCREENSHOT_ERROR = "A file named \"{0}.{1}\" already exists. Keep both files, replace it, or stop and keep the suggested name?";

    /**
     * {0} the element's name.
     */
    public static final String MSG_ELEMENT_EXISTS_IN_FOLDER = "\"{0}\" already exists in the folder.";

    public static final String LBL_FOLDER = "Folder";

    public static final String LBL_CONFLICT_OPTION = "When a name exists";
}
