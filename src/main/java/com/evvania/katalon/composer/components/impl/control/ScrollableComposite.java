package com.evvania.katalon.composer.components.impl.control;

import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Composite;

/**
 * A scrolled composite that keeps the focused control of its content in view.
 */
public class ScrollableComposite extends ScrolledComposite {

    public ScrollableComposite(Composite parent, int style) {
        super(parent, style);
        setShowFocusedControl(true);
    }
}
