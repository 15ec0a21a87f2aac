package com.evvania.katalon.composer.mobile.objectspy.element.impl;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * An element of an iOS screen seen through XCUITest (types XCUIElementType...), with x, y, width and height.
 */
public class IosXCUISnapshotMobileElement extends SnapshotMobileElement {

    @Override
    public String getName() {
        Map<String, String> attributes = getAttributes();
        return getName(StringUtils.removeStart(attributes.getOrDefault("type", "AppiumAUT"), "XCUIElementType"),
                attributes.get("label"), attributes.get("name"), attributes.get("value"));
    }
}
