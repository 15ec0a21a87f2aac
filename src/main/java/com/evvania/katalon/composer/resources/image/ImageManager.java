package com.evvania.katalon.composer.resources.image;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

import com.evvania.katalon.composer.components.log.LoggerSingleton;

/**
 * The icons of the composer, read from the {@code icons/} folder of the class path by key (a path such as
 * {@code "genai/done.png"}). A key with no icon there is answered with the blank placeholder
 * {@code icons/blank.png}, so a screen never fails for want of an icon.
 */
public class ImageManager {

    private static final String ICONS = "icons/";

    private static final String PLACEHOLDER = "blank.png";

    /** By URL, so every key without an icon shares the one placeholder image. */
    private static final Map<String, Image> images = new HashMap<>();

    public static URL getImageURL(String key) {
        URL url = ImageManager.class.getClassLoader().getResource(ICONS + key);
        return url != null ? url : ImageManager.class.getClassLoader().getResource(ICONS + PLACEHOLDER);
    }

    /**
     * The image of the key, made once on the default display and shared: callers don't dispose it.
     */
    public static synchronized Image getImage(String key) {
        return images.computeIfAbsent(getImageURL(key).toString(), url -> {
            try (InputStream stream = new URL(url).openStream()) {
                return new Image(Display.getDefault(), stream);
            } catch (IOException e) {
                LoggerSingleton.logError(e);
                return null;
            }
        });
    }
}
