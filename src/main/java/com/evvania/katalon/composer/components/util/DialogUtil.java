package com.evvania.katalon.composer.components.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Helpers for dialogs.
 */
public class DialogUtil {

    /**
     * Moves the composite into a new scrolled composite that takes its place and its grid data.
     *
     * @param style the scroll bars, e.g. {@code SWT.V_SCROLL}
     */
    public static ScrolledComposite autoScroll(Composite composite, int style) {
        Composite parent = composite.getParent();
        ScrolledComposite scrolled = new ScrolledComposite(parent, style);
        scrolled.setLayoutData(composite.getLayoutData());
        scrolled.moveAbove(composite);
        scrolled.setBackground(composite.getBackground());
        composite.setParent(scrolled);
        scrolled.setContent(composite);
        scrolled.setExpandHorizontal(true);
        scrolled.setExpandVertical(true);
        scrolled.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        parent.layout(true, true);
        return scrolled;
    }

    /**
     * A dialog may take its OK action only while no other dialog is open over it.
     */
    public static boolean getCanClickOK(Shell shell) {
        return !hasOpenChildDialog(shell);
    }

    /**
     * A dialog may be closed only while no other dialog is open over it.
     */
    public static boolean getCanClose(Shell shell) {
        return !hasOpenChildDialog(shell);
    }

    private static boolean hasOpenChildDialog(Shell shell) {
        for (Shell child : shell.getShells()) {
            if (child.isVisible()) {
                return true;
            }
        }
        return false;
    }
}
