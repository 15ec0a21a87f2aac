package com.evvania.katalon.composer.components.services;

import org.eclipse.swt.widgets.Display;

/**
 * Runs code on the UI thread of the default display, from any thread.
 */
public class UISynchronizeService {

    public static void syncExec(Runnable runnable) {
        Display.getDefault().syncExec(runnable);
    }

    public static void asyncExec(Runnable runnable) {
        Display.getDefault().asyncExec(runnable);
    }
}
