/*
 * Enables or disables a control together with every control nested inside it.
 */
package com.evvania.katalon.composer.components.impl.util;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Helpers over trees of controls.
 */
public class ControlUtils {

    public static void recursiveSetEnabled(Control control, boolean enabled) {
        // Children are set before the control itself; a plain control just sets its own state.
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                recursiveSetEnabled(child, enabled);
            }
        }
        control.setEnabled(enabled);
    }
}
