/*
 * Holds fixed English texts for dialogs: the button labels "OK" and "Got it", and a title and body
 * saying that Windows desktop testing runs only on Windows.
 */
package com.evvania.katalon.constants;

/**
 * Messages and labels shared by the screens of the composer.
 */
public class GlobalMessageConstants {

    public static final String OK = "OK";

    public static final String ACKNOWLEDGE = "Got it";

    public static final String WINDOWS_DESKTOP_TESTING_UNSUPPORTED_DIALOG_TITLE = "Windows desktop testing is not supported";

    public static final String WINDOWS_DESKTOP_TESTING_UNSUPPORTED_DIALOG_CONTENT = "Windows desktop testing runs only on Windows. "
            + "Open this project on a Windows machine to record, spy on and run Windows desktop tests.";
}
