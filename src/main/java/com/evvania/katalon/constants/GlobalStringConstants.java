package com.evvania.katalon.constants;

import java.io.File;

public class GlobalStringConstants {

    /**
     * The application's directory under the user's home.
     */
    public static final String APP_USER_DIR_LOCATION = System.getProperty("user.home") + File.separator + ".katalon";

    /**
     * The application properties file.
     */
    public static final String APP_INFO_FILE_LOCATION = APP_USER_DIR_LOCATION + File.separator
            + "application.properties";

    public static final String ERROR = "Error";

    /**
     * The name the cloud devices go by in messages.
     */
    public static final String TESTCLOUD_NAME = "Cloud devices";
}
