package com.evvania.katalon.composer.components;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * The components bundle's view of the running theme.
 */
public class ComponentBundleActivator {

    /**
     * The theme is dark when the widget background of the display is dark.
     */
    public static boolean isDarkTheme(Display display) {
        RGB background = display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND).getRGB();
        return background.red * 299 + background.green * 587 + background.blue * 114 < 128 * 1000;
    }
}
