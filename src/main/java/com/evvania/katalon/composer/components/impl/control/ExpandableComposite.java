package com.evvania.katalon.composer.components.impl.control;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A titled section whose body a click on the title shows or hides. A subclass fills the body that
 * {@link #createControl()} returns.
 */
public class ExpandableComposite extends Composite {

    private final int numColumns;

    private final Label title;

    private final String text;

    private boolean expanded;

    private Composite body;

    public ExpandableComposite(Composite parent, String text, int numColumns, boolean expanded, int style) {
        super(parent, style);
        this.text = text;
        this.numColumns = numColumns;
        this.expanded = expanded;
        setLayout(new GridLayout());
        setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        title = new Label(this, SWT.NONE);
        title.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
        title.addListener(SWT.MouseUp, e -> {
            this.expanded = !this.expanded;
            expandCollapseBody();
        });
        updateTitle();
    }

    /**
     * Makes the body, a grid of the given number of columns, shown if the section is expanded.
     */
    public Composite createControl() {
        body = new Composite(this, SWT.NONE);
        body.setLayout(new GridLayout(numColumns, false));
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.exclude = !expanded;
        body.setLayoutData(data);
        body.setVisible(expanded);
        return body;
    }

    protected void expandCollapseBody() {
        updateTitle();
        ((GridData) body.getLayoutData()).exclude = !expanded;
        body.setVisible(expanded);
        requestLayout();
    }

    private void updateTitle() {
        title.setText((expanded ? "\u25BE " : "\u25B8 ") + text);
    }
}
