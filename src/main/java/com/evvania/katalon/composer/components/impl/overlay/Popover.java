package com.evvania.katalon.composer.components.impl.overlay;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * A borderless window shown next to a target widget, whose body a subclass builds in
 * {@link #createContent(Composite)} when the popover opens. It closes with its parent shell.
 */
public abstract class Popover {

    /**
     * Content wider than this is laid out at this width.
     */
    protected int MAX_CONTENT_WIDTH = 360;

    private final Shell parent;

    private final Widget target;

    private final int offset;

    private final int style;

    private final boolean modal;

    private Shell shell;

    private int returnCode;

    /**
     * @param offset gap in pixels between the target and the popover
     * @param style extra shell style bits
     * @param modal whether {@link #open()} waits until the popover is closed
     */
    public Popover(Shell parent, Widget target, int offset, int style, boolean modal) {
        this.parent = parent;
        this.target = target;
        this.offset = offset;
        this.style = style;
        this.modal = modal;
    }

    protected abstract void createContent(Composite parent);

    /**
     * Builds the content and shows the popover below the target (or centred on the parent when the target is no
     * control). A modal popover returns its return code once closed; any other returns it at once.
     */
    public int open() {
        shell = new Shell(parent, SWT.NO_TRIM | SWT.ON_TOP | style);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        shell.setLayout(layout);
        Composite content = new Composite(shell, SWT.NONE);
        content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        createContent(content);
        shell.setBackground(content.getBackground());
        Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        if (size.x > MAX_CONTENT_WIDTH) {
            size = shell.computeSize(MAX_CONTENT_WIDTH, SWT.DEFAULT);
        }
        shell.setSize(size);
        shell.setLocation(location(size));
        shell.open();
        if (modal) {
            Display display = shell.getDisplay();
            while (!shell.isDisposed()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
        }
        return returnCode;
    }

    private Point location(Point size) {
        Rectangle area = parent.getMonitor().getClientArea();
        Point location;
        if (target instanceof Control control && !control.isDisposed()) {
            Point origin = control.toDisplay(0, 0);
            location = new Point(origin.x, origin.y + control.getSize().y + offset);
        } else {
            Rectangle bounds = parent.getBounds();
            location = new Point(bounds.x + (bounds.width - size.x) / 2, bounds.y + (bounds.height - size.y) / 2);
        }
        location.x = Math.max(area.x, Math.min(location.x, area.x + area.width - size.x));
        location.y = Math.max(area.y, Math.min(location.y, area.y + area.height - size.y));
        return location;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public void close() {
        if (shell != null && !shell.isDisposed()) {
            shell.dispose();
        }
    }
}
