/*
 * Fills x, y, width and height from the Android bounds string, falling back to the base defaults
 * when it is missing or malformed, and names the element by its short class and its first
 * non-blank text, content-desc or resource-id.
 */
package com.evvania.katalon.composer.mobile.objectspy.element.impl;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * An element of an Android screen: its bounds come as "[left,top][right,bottom]".
 */
public class AndroidSnapshotMobileElement extends SnapshotMobileElement {

    private static final Pattern BOUNDS = Pattern.compile("\\[(-?\\d+),(-?\\d+)\\]\\[(-?\\d+),(-?\\d+)\\]");

    @Override
    protected void readBounds(Map<String, String> attributes) {
        Matcher bounds = BOUNDS.matcher(StringUtils.defaultString(attributes.get("bounds")));
        if (bounds.matches()) {
            int left = Integer.parseInt(bounds.group(1));
            int top = Integer.parseInt(bounds.group(2));
            attributes.put("x", String.valueOf(left));
            attributes.put("y", String.valueOf(top));
            // Right and bottom are edges, not sizes, so "[10,20][110,70]" gives x 10, y 20, width
            // 100 and height 50.
            attributes.put("width", String.valueOf(Integer.parseInt(bounds.group(3)) - left));
            attributes.put("height", String.valueOf(Integer.parseInt(bounds.group(4)) - top));
        } else {
            super.readBounds(attributes);
        }
    }

    @Override
    public String getName() {
        Map<String, String> attributes = getAttributes();
        // The leading dot keeps a class with no dot whole, and "android.widget.Button" gives
        // "Button".
        return getName(StringUtils.substringAfterLast("." + attributes.getOrDefault("class", "hierarchy"), "."),
                attributes.get("text"), attributes.get("content-desc"), attributes.get("resource-id"));
    }
}
