/*
 * Hands out Color objects keyed by upper-cased hex text, made on the default display at first
 * request and reused after, and picks between light and dark colors by asking the bundle activator
 * whether the default display uses a dark theme. The constants are built through the same cache
 * when the class loads.
 */
package com.evvania.katalon.composer.components.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

import com.evvania.katalon.composer.components.ComponentBundleActivator;

/**
 * Colors of the composer, made once per hex value on the default display, and the theme-dependent text and
 * background colors.
 */
public class ColorUtil {

    /**
     * Declared above the constants because static fields initialize in order, and each constant's
     * getColor call needs the map to exist.
     */
    private static final Map<String, Color> colors = new HashMap<>();

    public static final Color WHITE_COLOR = getColor("#FFFFFF");

    public static final Color BLACK_COLOR = getColor("#000000");

    public static final Color GRAY_COLOR = getColor("#E4E4E4");

    public static final Color GRAY_DARK_COLOR = getColor("#C8C8C8");

    public static final Color GRAY_BADGE_HOVER_COLOR = getColor("#DCDCDC");

    public static final Color ONBOARDING_BACKGROUND_COLOR = getColor("#2257D6");

    public static final Color ONBOARDING_BACKGROUND_COLOR_HOVER = getColor("#3B6CE0");

    public static final Color WARNING_BACKGROUND_LIGHT_COLOR = getColor("#FEF4DA");

    public static final Color REMOVE_BUTTON_COLOR = getColor("#E53935");

    /**
     * @param hex "#RRGGBB"
     */
    public static synchronized Color getColor(String hex) {
        // Upper-casing lets "#ffffff" and "#FFFFFF" share one Color; synchronized keeps two
        // threads from creating the same entry at once.
        return colors.computeIfAbsent(hex.toUpperCase(), key -> {
            // Drops the leading "#"; e.g. "#FFFFFF" gives 0xFFFFFF, which the shifts and masks
            // below split into red 255, green 255 and blue 255.
            int value = Integer.parseInt(key.substring(1), 16);
            return new Color(Display.getDefault(), new RGB(value >> 16 & 0xFF, value >> 8 & 0xFF, value & 0xFF));
        });
    }

    public static boolean isDarkTheme() {
        return ComponentBundleActivator.isDarkTheme(Display.getDefault());
    }

    public static Color themeColor(Color lightColor, Color darkColor) {
        // The theme is checked on each call, so a change shows up at the next lookup.
        return isDarkTheme() ? darkColor : lightColor;
    }

    public static Color getTextColor() {
        return themeColor(BLACK_COLOR, WHITE_COLOR);
    }

    public static Color getTextBlackColor() {
        return BLACK_COLOR;
    }

    public static Color getTextWhiteColor() {
        return WHITE_COLOR;
    }

    public static Color getTextErrorColor() {
        return getColor("#D32F2F");
    }

    public static Color getWhiteBackgroundColor() {
        return WHITE_COLOR;
    }

    public static Color getCompositeBackgroundColor() {
        // A system color that belongs to the display, not to this cache.
        return Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
    }
}
