package com.evvania.katalon.composer.mobile.objectspy.element;

import java.util.Map;

/**
 * An element of a mobile app's screen, by the attributes the device reports (x, y, width, height, class, text,
 * ...).
 */
public interface MobileElement {

    String getName();

    Map<String, String> getAttributes();
}
