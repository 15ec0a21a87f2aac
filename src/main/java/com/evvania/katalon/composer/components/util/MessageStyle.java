package com.evvania.katalon.composer.components.util;

/**
 * The look of a message box built by {@link MessageComponentBuilder}: NONE paints no box.
 */
public enum MessageStyle {
    NONE, INFO, WARNING, ERROR, SUCCESS
}
